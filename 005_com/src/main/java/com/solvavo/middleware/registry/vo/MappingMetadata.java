package com.solvavo.middleware.registry.vo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for mapping-metadata complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="mapping-metadata">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="variables" type="{}variables" minOccurs="0"/>
 *         &lt;element name="output-param" type="{}output-param" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="output_object" type="{}outputObject" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "mapping-metadata", propOrder = {
    "variables",
    "outputParam",
    "outputObject"
})
public class MappingMetadata {

    // Optional; null when the element is absent, unlike the two lists below.
    protected Variables variables;
    @XmlElement(name = "output-param")
    protected List<OutputParam> outputParam;
    // The XML name uses an underscore, unlike the hyphenated "output-param"; renaming either
    // breaks parsing.
    @XmlElement(name = "output_object")
    protected List<OutputObject> outputObject;

    /**
     * Gets the value of the variables property.
     * 
     * @return
     *     possible object is
     *     {@link Variables }
     *     
     */
    public Variables getVariables() {
        return variables;
    }

    /**
     * Sets the value of the variables property.
     * 
     * @param value
     *     allowed object is
     *     {@link Variables }
     *     
     */
    public void setVariables(Variables value) {
        this.variables = value;
    }

    /**
     * Gets the value of the outputParam property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the outputParam property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getOutputParam().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link OutputParam }
     * 
     * 
     */
    public List<OutputParam> getOutputParam() {
        // Lazily created; the same list is returned on every call.
        if (outputParam == null) {
            outputParam = new ArrayList<OutputParam>();
        }
        return this.outputParam;
    }

    /**
     * Gets the value of the outputObject property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the outputObject property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getOutputObject().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link OutputObject }
     * 
     * 
     */
    public List<OutputObject> getOutputObject() {
        if (outputObject == null) {
            outputObject = new ArrayList<OutputObject>();
        }
        return this.outputObject;
    }

}
