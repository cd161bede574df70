/*
 * A when element in the mapper namespace: a MapBlockElement, so it holds child map elements, plus
 * a test attribute string bound by field.
 */
package com.solvavo.middleware.registry.vo;

import com.wellato.mapper.registry.vo.MapBlockElement;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "when", namespace = "http://www.wellato.com/ns/mapper")
public class When extends MapBlockElement {

    @XmlAttribute(name = "test")
    protected String test;

    
    public String getTest() {
        return test;
    }

    
    public void setTest(String value) {
        this.test = value;
    }

}
