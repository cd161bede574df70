/*
 * JAXB binding for an actions element that carries a type attribute and a repeatable
 * supported-object child list. FIELD access makes JAXB read and write the fields directly, not the
 * accessors.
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
@XmlType(name = "actions", propOrder = {
    "supportedObject"
})
public class Actions {

    @XmlElement(name = "supported-object")
    protected List<SupportedObject> supportedObject;
    @XmlAttribute(name = "type")
    protected String type;

    // Creates the list on first call and returns the live list, so callers add entries to it
    // directly because there is no setter; the result is never null.
    public List<SupportedObject> getSupportedObject() {
        if (supportedObject == null) {
            supportedObject = new ArrayList<SupportedObject>();
        }
        return this.supportedObject;
    }
    public String getType() {
        return type;
    }
    public void setType(String value) {
        this.type = value;
    }

}
