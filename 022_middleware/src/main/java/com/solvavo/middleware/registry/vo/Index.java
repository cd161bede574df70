/*
 * JAXB binding for a named index: a name attribute and an ordered list of index-field children,
 * bound through the fields.
 */
package com.solvavo.middleware.registry.vo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "index", propOrder = {
    "indexField"
})
public class Index {

    @XmlElement(name = "index-field")
    protected List<Indexfield> indexField;
    @XmlAttribute(name = "name")
    protected String name;
    // Creates the list on first call, so an index read without any index-field children yields an
    // empty list instead of null. Callers add fields through the returned list.
    public List<Indexfield> getIndexField() {
        if (indexField == null) {
        	indexField = new ArrayList<Indexfield>();
        }
        return this.indexField;
    }
    public String getName() {
        return name;
    }
    public void setName(String value) {
        this.name = value;
    }

}
