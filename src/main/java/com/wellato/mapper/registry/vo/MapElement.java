package com.wellato.mapper.registry.vo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * An element of a mapping. Most elements read from an input path and write to an output path
 * (slash-separated names; "$name" is a variable, ".." the enclosing input).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "map-element")
public abstract class MapElement {

    @XmlAttribute(name = "inputpath")
    protected String inputpath;

    @XmlAttribute(name = "outputpath")
    protected String outputpath;

    public String getInputpath() {
        return inputpath;
    }

    public void setInputpath(String inputpath) {
        this.inputpath = inputpath;
    }

    public String getOutputpath() {
        return outputpath;
    }

    public void setOutputpath(String outputpath) {
        this.outputpath = outputpath;
    }
}
