/*
 * Binds the functions element, a container whose only content is its function children in document
 * order.
 */
package com.wellato.mapper.registry.vo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The functions of an application.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "functions")
public class Functions {

    @XmlElement(name = "function")
    protected List<Function> function;

    public List<Function> getFunction() {
        // Made on first use when no function child was read, and returned live for callers to add
        // to.
        if (function == null) {
            function = new ArrayList<Function>();
        }
        return function;
    }
}
