package com.solvavo.middleware.registry.vo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for service-mappings complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="service-mappings">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}service-mappings-input" minOccurs="0"/>
 *         &lt;element ref="{}service-mappings-output" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "service-mappings", propOrder = {"serviceMappingsInput", "serviceMappingsOutput" })
public class ServiceMappings {

    // Both children are optional and stay null when absent; callers must check before reading
    // their metadata.
    @XmlElement(name = "service-mappings-input")
    protected ServiceMappingsInput serviceMappingsInput;
    // Element names are hyphenated in XML and mapped to camel-case fields here.
    @XmlElement(name = "service-mappings-output")
    protected ServiceMappingsOutput serviceMappingsOutput;

    /**
     * Gets the value of the serviceMappingsInput property.
     * 
     * @return
     *     possible object is
     *     {@link ServiceMappingsInput }
     *     
     */
    public ServiceMappingsInput getServiceMappingsInput() {
        // May be null when the input has no service-mappings-input element.
        return serviceMappingsInput;
    }

    /**
     * Sets the value of the serviceMappingsInput property.
     * 
     * @param value
     *     allowed object is
     *     {@link ServiceMappingsInput }
     *     
     */
    public void setServiceMappingsInput(ServiceMappingsInput value) {
        this.serviceMappingsInput = value;
    }

    /**
     * Gets the value of the serviceMappingsOutput property.
     * 
     * @return
     *     possible object is
     *     {@link ServiceMappingsOutput }
     *     
     */
    public ServiceMappingsOutput getServiceMappingsOutput() {
        // May be null when the input has no service-mappings-output element.
        return serviceMappingsOutput;
    }

    /**
     * Sets the value of the serviceMappingsOutput property.
     * 
     * @param value
     *     allowed object is
     *     {@link ServiceMappingsOutput }
     *     
     */
    public void setServiceMappingsOutput(ServiceMappingsOutput value) {
        this.serviceMappingsOutput = value;
    }

}
