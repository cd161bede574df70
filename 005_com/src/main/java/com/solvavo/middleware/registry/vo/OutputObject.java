package com.solvavo.middleware.registry.vo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for output_object complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="output_object">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}variables" minOccurs="0"/>
 *         &lt;element ref="{}output-param" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element ref="{}output_object" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="name" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="inputpath" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "output_object", propOrder = {"variables", "outputParam", "outputObject"})
public class OutputObject {

    // Optional child element; stays null when the input has no variables element, so callers must
    // check it before use.
    protected Variables variables;
    // Maps the hyphenated element name to this field; without the name, JAXB would look for an
    // element called outputParam.
    @XmlElement(name = "output-param")
    protected List<OutputParam> outputParam;
    // Holds nested output objects of this same type, so an output tree can be any depth.
    @XmlElement(name = "output_object")
    protected List<OutputObject> outputObject;
    // Optional attribute; null when absent from the input, since no default is given.
    @XmlAttribute
    protected String name;
    // Optional attribute kept as a plain string; this class does not parse or check it.
    @XmlAttribute
    protected String inputpath;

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
        // The list is created on first access, so this getter never returns null, even when the
        // input had no output-param elements.
        if (outputParam == null) {
            outputParam = new ArrayList<OutputParam>();
        }
        // Returns the live list, so adding to it changes what is marshalled.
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
        // Created on first access; a leaf object with no nested children still yields an empty
        // list, not null.
        if (outputObject == null) {
            outputObject = new ArrayList<OutputObject>();
        }
        // Returns the live list, so changes made through it are part of this object.
        return this.outputObject;
    }

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the inputpath property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getInputpath() {
        return inputpath;
    }

    /**
     * Sets the value of the inputpath property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setInputpath(String value) {
        this.inputpath = value;
    }

}
