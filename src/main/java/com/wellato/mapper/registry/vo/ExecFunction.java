/*
 * Binds an exec-function element: its name attribute and, in document order, its set-arg children,
 * on top of the paths inherited from MapElement.
 */
package com.wellato.mapper.registry.vo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Runs a function of the application (by name) with its arguments as variables.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "exec-function", propOrder = {"setArg"})
public class ExecFunction extends MapElement {

    @XmlElement(name = "set-arg")
    protected List<SetArg> setArg;

    @XmlAttribute(name = "name")
    protected String name;

    public List<SetArg> getSetArg() {
        // JAXB leaves the field null when no set-arg is present; the list is made on first use and
        // returned live, so callers add arguments through it.
        if (setArg == null) {
            setArg = new ArrayList<SetArg>();
        }
        return setArg;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
