/*
 * Binds a function element: a name attribute plus the body of mapping elements inherited from
 * MapBlock.
 */
package com.wellato.mapper.registry.vo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A named list of mapping elements that exec-function runs.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "function")
public class Function extends MapBlock {

    /**
     * Null when the attribute is absent.
     */
    @XmlAttribute(name = "name")
    protected String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
