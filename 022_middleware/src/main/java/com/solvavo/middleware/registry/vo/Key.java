/*
 * JAXB binding for a key element that holds an ordered list of key-field children, bound through
 * the field.
 */
package com.solvavo.middleware.registry.vo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "key", propOrder = {
    "keyField"
})
public class Key {

    @XmlElement(name = "key-field")
    protected List<Keyfield> keyField;

    // Returns the live list, creating it on first call. An element read without key-field children
    // gives an empty list, not null.
    public List<Keyfield> getKeyField() {
        if (keyField == null) {
        	keyField = new ArrayList<Keyfield>();
        }
        return this.keyField;
    }

}
