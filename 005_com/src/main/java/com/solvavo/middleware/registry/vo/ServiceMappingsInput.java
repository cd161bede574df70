package com.solvavo.middleware.registry.vo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for service-mappings-input complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="service-mappings-input">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}mapping-metadata" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "service-mappings-input", propOrder = {"mappingMetadata" })
public class ServiceMappingsInput {

    // Optional; null when the input has no mapping-metadata element.
    @XmlElement(name = "mapping-metadata")
    protected MappingMetadata mappingMetadata;

    /**
     * Gets the value of the mappingMetadata property.
     * 
     * @return
     *     possible object is
     *     {@link MappingMetadata }
     *     
     */
    public MappingMetadata getMappingMetadata() {
        // Callers must check for null before use.
        return mappingMetadata;
    }

    /**
     * Sets the value of the mappingMetadata property.
     * 
     * @param value
     *     allowed object is
     *     {@link MappingMetadata }
     *     
     */
    public void setMappingMetadata(MappingMetadata value) {
        this.mappingMetadata = value;
    }

}
