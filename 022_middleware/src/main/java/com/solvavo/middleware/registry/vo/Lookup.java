/*
 * Mapper-namespace map element that adds an ordered list of lookup-key children to what MapElement
 * already holds, with the same child element as CreateLookup.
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
@XmlType(name = "lookup", namespace = "http://www.wellato.com/ns/mapper", propOrder = {
    "lookupKey"
})
public class Lookup extends MapElement{

    // Schema-required only. Unmarshalling does not enforce it, so the list may be empty.
    @XmlElement(name = "lookup-key", required = true, namespace = "http://www.wellato.com/ns/mapper")
    protected List<LookupKey> lookupKey;

    // Creates the list on first call and returns it live for callers to fill.
    public List<LookupKey> getLookupKey() {
        if (lookupKey == null) {
        	lookupKey = new ArrayList<LookupKey>();
        }
        return this.lookupKey;
    }

}
