package com.solvavo.middleware.registry.vo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for uniquekey complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="uniquekey">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}key-field" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "uniquekey", propOrder = {"keyField" })
public class Uniquekey {

    // The schema requires at least one key-field; together the fields form one unique key.
    @XmlElement(name = "key-field", required = true)
    protected List<Keyfield> keyField;

    /**
     * Gets the value of the keyField property.
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the keyField property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getKeyField().add(newItem);
     * </pre>
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Keyfield }
     * 
     * 
     */
    public List<Keyfield> getKeyField() {
        // Created on first access, so this getter never returns null.
        if (keyField == null) {
            keyField = new ArrayList<Keyfield>();
        }
        // Returns the live list, so changes are marshalled.
        return this.keyField;
    }

}
