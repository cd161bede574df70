/*
 * Mapper-namespace map element that extends MapElement with an ordered list of lookup-key
 * children, bound through its fields.
 */
package com.solvavo.middleware.registry.vo;

import com.wellato.mapper.registry.vo.MapElement;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "create-lookup", namespace = "http://www.wellato.com/ns/mapper", propOrder = {
    "lookupKey"
})
public class CreateLookup extends MapElement {

    // Marked required for schema purposes only. A document without lookup-key still unmarshals,
    // and the getter then yields an empty list.
    @XmlElement(name = "lookup-key", required = true, namespace = "http://www.wellato.com/ns/mapper")
    protected List<LookupKey> lookupKey;

    // Never returns null; the list is created on first access and callers mutate it in place.
    public List<LookupKey> getLookupKey() {
        if (lookupKey == null) {
            lookupKey = new ArrayList<LookupKey>();
        }
        return this.lookupKey;
    }
}
