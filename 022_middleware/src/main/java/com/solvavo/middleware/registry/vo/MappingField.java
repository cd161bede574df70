/*
 * JAXB binding for one field mapping: the sourceField and targetField attributes, both bound
 * directly through the fields.
 */
package com.solvavo.middleware.registry.vo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "mappingField")
public class MappingField {

    /**
     * Both attributes are marked required for schema generation only. If one is missing from the
     * document, unmarshalling leaves it null, so callers must handle null from either getter.
     */
    @XmlAttribute(name = "sourceField", required = true)
    protected String sourceField;
    @XmlAttribute(name = "targetField", required = true)
    protected String targetField;

    public String getSourceField() {
        return sourceField;
    }
    public void setSourceField(String value) {
        this.sourceField = value;
    }

    public String getTargetField() {
        return targetField;
    }
    public void setTargetField(String value) {
        this.targetField = value;
    }

}
