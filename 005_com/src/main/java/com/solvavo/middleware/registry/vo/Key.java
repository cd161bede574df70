package com.solvavo.middleware.registry.vo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for key complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="key">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="key-field" type="{}keyfield" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "key", propOrder = {
    "keyField"
})
public class Key {

    // Required with maxOccurs unbounded, so at least one key-field is expected, though the getter
    // still returns an empty list when none was read.
    @XmlElement(name = "key-field", required = true)
    protected List<Keyfield> keyField;

    /**
     * Gets the value of the keyField property.
     * 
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
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Keyfield }
     * 
     * 
     */
    public List<Keyfield> getKeyField() {
        // Never null after this call; an object parsed without key-field gets an empty list here.
        if (keyField == null) {
            keyField = new ArrayList<Keyfield>();
        }
        return this.keyField;
    }

}
