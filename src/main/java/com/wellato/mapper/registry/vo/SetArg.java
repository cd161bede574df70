/*
 * Binds a set-arg element as three string attributes, name, inputpath and value, each null when
 * absent; the class only holds them and sets no rule between inputpath and value.
 */
package com.wellato.mapper.registry.vo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * An argument of a function or script: the value at inputpath, or the constant value, under name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "set-arg")
public class SetArg {

    @XmlAttribute(name = "name")
    protected String name;

    @XmlAttribute(name = "inputpath")
    protected String inputpath;

    /**
     * Kept as the text written in the XML; no conversion to another type happens here.
     */
    @XmlAttribute(name = "value")
    protected String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getInputpath() {
        return inputpath;
    }

    public void setInputpath(String inputpath) {
        this.inputpath = inputpath;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
