/*
 * JAXB-mapped container for a list of unique-key elements, each a Uniquekey bound directly through
 * its field.
 */
package com.solvavo.middleware.registry.vo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "uniquekeys", propOrder = {
    "uniqueKey"
})
public class Uniquekeys {

    @XmlElement(name = "unique-key")
    protected List<Uniquekey> uniqueKey;

    
    // Returns the live list, created empty on first access; callers add to it directly because
    // there is no setter.
    public List<Uniquekey> getUniqueKey() {
        if (uniqueKey == null) {
            uniqueKey = new ArrayList<Uniquekey>();
        }
        return this.uniqueKey;
    }

}
