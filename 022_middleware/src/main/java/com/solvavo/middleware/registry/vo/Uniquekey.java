/*
 * JAXB-mapped named unique key holding an ordered list of key fields. Binding is by field, so
 * key-field child elements fill the list and the name comes from an attribute.
 */
package com.solvavo.middleware.registry.vo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "uniquekey", propOrder = {
    "keyField"
})
public class Uniquekey {

    @XmlElement(name = "key-field")
    protected List<Keyfield> keyField;
    @XmlAttribute(name = "name")
    protected String name;

    
    // There is no setter: callers change the returned live list, which is created empty on first
    // access.
    public List<Keyfield> getKeyField() {
        if (keyField == null) {
            keyField = new ArrayList<Keyfield>();
        }
        return this.keyField;
    }

    
    public String getName() {
        return name;
    }

    
    public void setName(String value) {
        this.name = value;
    }

}
