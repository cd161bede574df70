/*
 * Binds an object-groups element as a repeatable list of object-group children.
 */
package com.solvavo.middleware.registry.vo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "objectGroups", propOrder = {
    "objectGroup"
})
public class ObjectGroups {

    @XmlElement(name = "object-group")
    protected List<Objectgroup> objectGroup;

    // Never returns null; the list is created on first use. Callers add groups by mutating it in
    // place, since there is no setter.
    public List<Objectgroup> getObjectGroup() {
        if (objectGroup == null) {
        	objectGroup = new ArrayList<Objectgroup>();
        }
        return this.objectGroup;
    }

}
