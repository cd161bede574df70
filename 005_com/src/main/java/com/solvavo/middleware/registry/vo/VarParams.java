package com.solvavo.middleware.registry.vo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for var-params complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="var-params">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}var-param" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "var-params", propOrder = {"varParam" })
public class VarParams {

    // Optional and repeatable; no entries gives an empty list from the getter.
    @XmlElement(name = "var-param")
    protected List<VarParam> varParam;

    /**
     * Gets the value of the varParam property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the varParam property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getVarParam().add(newItem);
     * </pre>
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link VarParam }
     * 
     * 
     */
    public List<VarParam> getVarParam() {
        // Created on first access, so this getter never returns null.
        if (varParam == null) {
            varParam = new ArrayList<VarParam>();
        }
        // Returns the live list, so changes are marshalled.
        return this.varParam;
    }

}
