/*
 * Binds the body shared by a mapper and a function: one list of child mapping elements in document
 * order, each bound to its class by element name.
 */
package com.wellato.mapper.registry.vo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * A list of mapping elements that is not itself an element: a mapper or a function body.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "map-block")
public abstract class MapBlock {

    /**
     * Every listed name fills the same field, so mixed children keep their order; the same nine
     * names appear in MapBlockElement, and a name added to only one list is accepted only at that
     * level.
     */
    @XmlElements({
        @XmlElement(name = "map", type = Map.class),
        @XmlElement(name = "set-param", type = SetParam.class),
        @XmlElement(name = "exec-function", type = ExecFunction.class),
        @XmlElement(name = "map-record", type = com.solvavo.middleware.registry.vo.MapRecord.class),
        @XmlElement(name = "when", type = com.solvavo.middleware.registry.vo.When.class),
        @XmlElement(name = "javascript", type = com.solvavo.middleware.registry.vo.Javascript.class),
        @XmlElement(name = "lookup", type = com.solvavo.middleware.registry.vo.Lookup.class),
        @XmlElement(name = "create-lookup", type = com.solvavo.middleware.registry.vo.CreateLookup.class),
        @XmlElement(name = "create-group", type = com.solvavo.middleware.registry.vo.CreateGroup.class)
    })
    protected List<MapElement> elements;

    /**
     * The child elements in document order (a live list).
     */
    public List<MapElement> getElements() {
        // Created on first use, since JAXB leaves it null for an empty body.
        if (elements == null) {
            elements = new ArrayList<MapElement>();
        }
        return elements;
    }
}
