/*
 * JAXB binding for one object's mapping, keyed by the objectid attribute. It holds up to three
 * optional sections: field mappings, operation mappings and object-source mappings, written in
 * that order. Unlike Application, nothing is created eagerly, so each getter returns null until a
 * setter runs or the element appears in the unmarshalled document.
 */
package com.solvavo.middleware.registry.vo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "objectMapping", propOrder = {
	"fieldMappings",
	"operationMappings",
	"objectSourceMappings"
})
public class ObjectMapping {

    // Not pre-initialised. When the field-mappings element is absent this stays null and JAXB
    // writes nothing for it, so callers must null-check before navigating in.
    @XmlElement(name = "field-mappings")
    protected FieldMappings fieldMappings;
    @XmlElement(name = "operation-mappings")
    protected OperationMappings operationMappings;
    @XmlElement(name = "object-source-mappings")
    protected ObjectSourceMappings objectSourceMappings;
    // Optional attribute that links this mapping to an object by id; it is null when the document
    // omits it.
    @XmlAttribute(name = "objectid")
    protected String objectid;

    public FieldMappings getFieldMappings() {
        return fieldMappings;
    }

    public void setFieldMappings(FieldMappings value) {
        this.fieldMappings = value;
    }

    public OperationMappings getOperationMappings() {
        return operationMappings;
    }

    public void setOperationMappings(OperationMappings value) {
        this.operationMappings = value;
    }

    public ObjectSourceMappings getObjectSourceMappings() {
        return objectSourceMappings;
    }

    public void setObjectSourceMappings(ObjectSourceMappings value) {
        this.objectSourceMappings = value;
    }

    public String getObjectid() {
        return objectid;
    }

    public void setObjectid(String value) {
        this.objectid = value;
    }

}
