package com.solvavo.middleware.registry.vo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for relationfields complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="relationfields">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}relation-field" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "relationfields", propOrder = {"relationField"})
public class Relationfields {

    // The schema requires at least one relation-field; an empty list does not meet that when
    // marshalled.
    @XmlElement(name = "relation-field", required = true)
    protected List<Relationfield> relationField;

    /**
     * Gets the value of the relationField property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the relationField property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getRelationField().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Relationfield }
     * 
     * 
     */
    public List<Relationfield> getRelationField() {
        // Created on first access, so this getter never returns null.
        if (relationField == null) {
            relationField = new ArrayList<Relationfield>();
        }
        // Returns the live list; there is no setter, so changes go through this list.
        return this.relationField;
    }

}
