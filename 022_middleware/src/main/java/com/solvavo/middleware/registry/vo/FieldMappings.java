/*
 * Binds a field-mappings element as a plain list of mapping-field pairs, each linking a source
 * field to a target field.
 */
package com.solvavo.middleware.registry.vo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "fieldMappings", propOrder = {
	"mappingField"
})
public class FieldMappings {

    @XmlElement(name = "mapping-field")
    protected List<MappingField> mappingField;

    // Lazily creates the backing list so it is never null. With no setter, mappings are added by
    // mutating the returned list.
    public List<MappingField> getMappingField() {
        if (mappingField == null) {
            mappingField = new ArrayList<MappingField>();
        }
        return this.mappingField;
    }

}
