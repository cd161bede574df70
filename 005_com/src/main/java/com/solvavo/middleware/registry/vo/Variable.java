package com.solvavo.middleware.registry.vo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for variable complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="variable">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}var-params"/>
 *       &lt;/sequence>
 *       &lt;attribute name="name" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="evalType" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="value" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "variable", propOrder = {"varParams" })
public class Variable {

    // The schema requires this element, but it stays null until set or read from input.
    @XmlElement(name = "var-params", required = true)
    protected VarParams varParams;
    // Attributes are optional and stay null when absent.
    @XmlAttribute
    protected String name;
    // Kept as a plain string; this class does not interpret it.
    @XmlAttribute
    protected String evalType;
    @XmlAttribute
    protected String value;

    /**
     * Gets the value of the varParams property.
     * 
     * @return
     *     possible object is
     *     {@link VarParams }
     *     
     */
    public VarParams getVarParams() {
        // May be null when built in code without setVarParams.
        return varParams;
    }

    /**
     * Sets the value of the varParams property.
     * 
     * @param value
     *     allowed object is
     *     {@link VarParams }
     *     
     */
    public void setVarParams(VarParams value) {
        this.varParams = value;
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
     * Gets the value of the evalType property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getEvalType() {
        return evalType;
    }

    /**
     * Sets the value of the evalType property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setEvalType(String value) {
        this.evalType = value;
    }

    /**
     * Gets the value of the value property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value of the value property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setValue(String value) {
        this.value = value;
    }

}
