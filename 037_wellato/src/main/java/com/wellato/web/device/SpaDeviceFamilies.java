/*
 * Same lazy split as GenericDeviceFamilies, applied to its own names attribute. getNames fills
 * spaDeviceFamilyList from the comma-separated names, and getSpaDeviceFamiliesList returns null
 * until that has happened.
 */
package com.wellato.web.device;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;

@SuppressWarnings("nls")
public class SpaDeviceFamilies implements Serializable {

    private static final long serialVersionUID = 1L;
    private List<String> spaDeviceFamilyList;
    private String names;

    @XmlAttribute(name = "names")
    public void setNames(String names) {
        this.names = names;

    }

    public String getNames() {
        // Filled only on the first call with names non-null; after that, new names leave the list
        // as it was. Example: "x" with no comma gives [x].
        if (names != null && spaDeviceFamilyList == null) {
            spaDeviceFamilyList = new ArrayList<String>();
            if ((names.indexOf(",") != -1)) {

                String tempNames[] = names.split(",");
                String tempName = "";
                for (int i = 0; i < tempNames.length; i++) {
                    tempName = tempNames[i];
                    spaDeviceFamilyList.add(tempName.trim());
                }
            } else
                spaDeviceFamilyList.add(names.trim());
        }
        return names;
    }

    public List<String> getSpaDeviceFamiliesList() {
        return spaDeviceFamilyList;
    }
}
