package com.solvavo.middleware.registry.vo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for operationmapping complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="operationmapping">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}supported-objects" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="operation" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="serviceid" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="objectid" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "operationmapping", propOrder = { "supportedObjects" })
public class Operationmapping {

	// supported-objects may occur at most once, so this field is null when it is absent.
	@XmlElement(name = "supported-objects")
	protected SupportedObjects supportedObjects;
	// operation, serviceid and objectid are all optional attributes and each stays null when it is
	// missing from the XML.
	@XmlAttribute(name = "operation")
	protected String operation;
	@XmlAttribute(name = "serviceid")
	protected String serviceid;
	@XmlAttribute(name = "objectid")
	protected String objectid;

	/**
	 * Gets the value of the supportedObjects property.
	 * 
	 * @return possible object is {@link SupportedObjects }
	 * 
	 */
	public SupportedObjects getSupportedObjects() {
		// This may return null because no default instance is created, unlike the list getters.
		return supportedObjects;
	}

	/**
	 * Sets the value of the supportedObjects property.
	 * 
	 * @param value
	 *            allowed object is {@link SupportedObjects }
	 * 
	 */
	public void setSupportedObjects(SupportedObjects value) {
		this.supportedObjects = value;
	}

	/**
	 * Gets the value of the operation property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getOperation() {
		return operation;
	}

	/**
	 * Sets the value of the operation property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setOperation(String value) {
		this.operation = value;
	}

	/**
	 * Gets the value of the serviceid property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getServiceid() {
		return serviceid;
	}

	/**
	 * Sets the value of the serviceid property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setServiceid(String value) {
		this.serviceid = value;
	}

	/**
	 * Gets the value of the objectid property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getObjectid() {
		return objectid;
	}

	/**
	 * Sets the value of the objectid property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setObjectid(String value) {
		this.objectid = value;
	}

}
