package com.solvavo.middleware.registry.vo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for relation complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="relation">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}relation-fields" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="targetObject" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="type" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="cascade" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "relation", propOrder = { "relationFields" })
public class Relation {

	// relation-fields is optional, so this may be null, unlike the list getters elsewhere.
	@XmlElement(name = "relation-fields")
	protected Relationfields relationFields;
	// name, targetObject and type are marked required, but in memory they stay null until they are
	// set.
	@XmlAttribute(name = "name", required = true)
	protected String name;
	@XmlAttribute(name = "targetObject", required = true)
	protected String targetObject;
	@XmlAttribute(name = "type", required = true)
	protected String type;
	// cascade is a primitive boolean, so it reads false when it is unset; absent and false cannot
	// be told apart.
	@XmlAttribute(name = "cascade", required = true)
	protected boolean cascade;

	/**
	 * Gets the value of the relationFields property.
	 * 
	 * @return possible object is {@link Relationfields }
	 * 
	 */
	public Relationfields getRelationFields() {
		return relationFields;
	}

	/**
	 * Sets the value of the relationFields property.
	 * 
	 * @param value
	 *            allowed object is {@link Relationfields }
	 * 
	 */
	public void setRelationFields(Relationfields value) {
		this.relationFields = value;
	}

	/**
	 * Gets the value of the name property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the value of the name property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setName(String value) {
		this.name = value;
	}

	/**
	 * Gets the value of the targetObject property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getTargetObject() {
		return targetObject;
	}

	/**
	 * Sets the value of the targetObject property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setTargetObject(String value) {
		this.targetObject = value;
	}

	/**
	 * Gets the value of the type property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getType() {
		return type;
	}

	/**
	 * Sets the value of the type property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setType(String value) {
		this.type = value;
	}

	/**
	 * Gets the value of the cascade property.
	 * 
	 */
	public boolean isCascade() {
		return cascade;
	}

	/**
	 * Sets the value of the cascade property.
	 * 
	 */
	public void setCascade(boolean value) {
		this.cascade = value;
	}

}
