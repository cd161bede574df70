package com.solvavo.middleware.registry.vo;

import com.wellato.mapper.registry.vo.Mapper;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for service-mappings-input complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="service-mappings-input">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="mapper" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "service-mappings-input", propOrder = { "mapper" })
public class ServiceMappingsInput {

	// The mapper element is read from the mapper namespace, not the default one; the namespace
	// must match for the element to bind.
	@XmlElement(namespace = "http://www.wellato.com/ns/mapper")
	protected Mapper mapper;

	/**
	 * Gets the value of the mapper property.
	 * 
	 * @return possible object is {@link Mapper }
	 * 
	 */
	public Mapper getMapper() {
		// This is null when no mapper element is present.
		return mapper;
	}

	/**
	 * Sets the value of the mapper property.
	 * 
	 * @param value
	 *            allowed object is {@link Mapper }
	 * 
	 */
	public void setMapper(Mapper value) {
		this.mapper = value;
	}

}
