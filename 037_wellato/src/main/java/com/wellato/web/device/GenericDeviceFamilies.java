/*
 * Keeps a comma-separated names attribute and turns it, on demand, into a list of trimmed entries.
 * The list is filled inside getNames, so getGenericDeviceFamiliesList returns null until getNames
 * has run with names set.
 */
package com.wellato.web.device;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;

@SuppressWarnings("nls")
public class GenericDeviceFamilies implements Serializable {

    private static final long serialVersionUID = 1L;
    private List<String> genericDeviceFamilyList;
    private String names;

    @XmlAttribute(name = "names")
    public void setNames(String names) {
        this.names = names;
    }

    public String getNames() {
        // The list is built only once: a later setNames changes the returned string but not the
        // list. Example: " a, b ,c" splits into " a", " b ", "c" and is stored as [a, b, c].
        if (names != null && genericDeviceFamilyList == null) {
            genericDeviceFamilyList = new ArrayList<String>();
            if ((names.indexOf(",") != -1)) {

                String tempNames[] = names.split(",");
                String tempName = "";
                for (int i = 0; i < tempNames.length; i++) {
                    tempName = tempNames[i];
                    genericDeviceFamilyList.add(tempName.trim());
                }
            } else
                genericDeviceFamilyList.add(names.trim());

        }

        return names;
    }

    public List<String> getGenericDeviceFamiliesList() {
        return genericDeviceFamilyList;
    }

}
