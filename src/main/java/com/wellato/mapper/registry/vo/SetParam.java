/*
 * Binds a set-param element: the value attribute here, with inputpath and outputpath inherited
 * from MapElement.
 */
package com.wellato.mapper.registry.vo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Copies the value at inputpath (or the constant value) to outputpath.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "set-param")
public class SetParam extends MapElement {

    /**
     * Null when the attribute is absent; kept as text.
     */
    @XmlAttribute(name = "value")
    protected String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
