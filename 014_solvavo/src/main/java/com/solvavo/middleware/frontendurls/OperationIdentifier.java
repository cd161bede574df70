/*
 * Maps version strings to operation ids for one URL and verb, ordered by compareVersions so that
 * the last entry is the highest version. compareVersions splits dotted versions and calls itself
 * on each pair of parts, and a part made only of digits compares by numeric value. Callers add and
 * remove entries, then look one up by exact version or pass a null version to get the highest.
 */
package com.solvavo.middleware.frontendurls;

import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds one operation id per version for a single URL and verb, kept in a TreeMap so numeric versions
 * sort by value, part by part for dotted versions.
 */
public class OperationIdentifier {

    private static final Logger LOGGER = LogManager.getLogger(OperationIdentifier.class);

    /**
     * The comparator also decides key equality for get, put and remove.
     */
    private TreeMap<String, String> operationByVersion = new TreeMap<>(OperationIdentifier::compareVersions);

    public static int compareVersions(String a, String b) {
        // Dotted versions ("2.0", "10.0") compare part by part, each part as below.
        String[] partsA = a.split("\\.", -1);
        String[] partsB = b.split("\\.", -1);
        if (partsA.length > 1 || partsB.length > 1) {
            for (int i = 0; i < partsA.length && i < partsB.length; i++) {
                int byPart = compareVersions(partsA[i], partsB[i]);
                if (byPart != 0) {
                    return byPart;
                }
            }
            // When all shared parts are equal, fewer parts sort first, so "1.2" comes before
            // "1.2.0".
            return Integer.compare(partsA.length, partsB.length);
        }
        boolean numA = !a.isEmpty() && a.chars().allMatch(Character::isDigit);
        boolean numB = !b.isEmpty() && b.chars().allMatch(Character::isDigit);
        if (numA && numB) {
            // Digit strings of equal length compare lexically in numeric order, so "9" < "10" by
            // length and "12" < "19" by text.
            int byLength = Integer.compare(a.length(), b.length());
            return byLength != 0 ? byLength : a.compareTo(b);
        }
        if (numA != numB) {
            // A numeric part sorts before a non-numeric one, so "2" < "beta".
            return numA ? -1 : 1;
        }
        return a.compareTo(b);
    }

    public OperationIdentifier() {

    }

    private OperationIdentifier(TreeMap<String, String> operationByVersion) {
        this.operationByVersion = operationByVersion;
    }

    public String getOperationWithVersion(String version) {
        if (version == null) {
            LOGGER.debug("Getting operation with highest version");
            // lastEntry() is null on an empty map, so this call needs at least one entry.
            return this.operationByVersion.lastEntry().getValue();
        }
        LOGGER.debug("Getting operation with version {}", version);
        return operationByVersion.get(version);
    }

    /**
     * Numeric versions compare by value, so "10" sorts after "9" and "10" is returned as highest.
     */
    public String getHighestVersion() {
        return this.operationByVersion.lastEntry().getKey();
    }

    public void addOperationWithVersion(String version, String operation) {
        LOGGER.debug("Adding operation mapping with version {}, operation {}", version, operation);
        operationByVersion.put(version, operation);
    }

    public void removeOperationWithVersion(String version) {
        LOGGER.debug("Rmoving operation mapping with version {}", version);
        operationByVersion.remove(version);
    }

    public boolean isEmpty() {
        return this.operationByVersion.isEmpty();
    }

    @Override
    protected OperationIdentifier clone() {
        LOGGER.debug("Cloning operationIdentifier");
        // Copying a TreeMap keeps its comparator, so the clone sorts the same way, and later
        // changes to either map leave the other untouched.
        return new OperationIdentifier(new TreeMap<String, String>(this.operationByVersion));
    }
}
