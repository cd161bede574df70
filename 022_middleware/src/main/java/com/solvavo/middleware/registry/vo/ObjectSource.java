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
 * Java class for objectSource complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="objectSource">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}object-source" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="sourceObject" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "objectSource", propOrder = { "objectSource" })
public class ObjectSource {

	// Each object-source may hold nested object-source elements of the same type, so the tree can
	// be any depth.
	@XmlElement(name = "object-source")
	protected List<ObjectSource> objectSource;
	// sourceObject is an optional attribute and stays null when the XML omits it.
	@XmlAttribute(name = "sourceObject")
	protected String sourceObject;

	/**
	 * Gets the value of the objectSource property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the objectSource property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getObjectSource().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link ObjectSource }
	 * 
	 * 
	 */
	public List<ObjectSource> getObjectSource() {
		// The nested list is created lazily, so a leaf source returns an empty list and never
		// null.
		if (objectSource == null) {
			objectSource = new ArrayList<ObjectSource>();
		}
		// The caller gets the stored list itself, not a copy; edits made through it are
		// marshalled.
		return this.objectSource;
	}

	/**
	 * Gets the value of the sourceObject property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getSourceObject() {
		return sourceObject;
	}

	/**
	 * Sets the value of the sourceObject property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setSourceObject(String value) {
		this.sourceObject = value;
	}

}
