/*
 * Binds an indexes wrapper that holds a repeatable list of index elements.
 */
package com.solvavo.middleware.registry.vo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "indexes", propOrder = {
    "index"
})
public class Indexes {

    // Carries no @XmlElement, so each child element takes the field name "index".
    protected List<Index> index;

    public List<Index> getIndex() {
        if (index == null) {
            index = new ArrayList<Index>();
        }
        return this.index;
    }

}
