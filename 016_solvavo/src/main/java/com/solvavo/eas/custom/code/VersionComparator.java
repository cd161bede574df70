package com.solvavo.eas.custom.code;

import java.util.Comparator;

/**
 * 
 * The VersionComparator class is defined to compare two versions, the versions are in the form of String. Compare function overridden
 * is made do numeric comparision and returns the difference of the first differing section.
 * 
 *
 */
public class VersionComparator implements Comparator<String> {

    @Override
    public int compare(String s1, String s2) {
        String[] s1Versions = s1.split("\\.");
        String[] s2Versions = s2.split("\\.");
        int max = (s1Versions.length > s2Versions.length) ? s1Versions.length : s2Versions.length;
        int index = 0;
        while (index < max) {
            try {
                int s1CurrentVersion = (index < s1Versions.length) ? Integer.parseInt(s1Versions[index]) : 0;
                int s2CurrentVersion = (index < s2Versions.length) ? Integer.parseInt(s2Versions[index]) : 0;
                if (s1CurrentVersion == s2CurrentVersion) {
                    index++;
                } else {
                    return s1CurrentVersion - s2CurrentVersion;
                }
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

}
