package com.solvavo.middleware.registry.vo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for objectgroupparams complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="objectgroupparams">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}object-group-param" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "objectgroupparams", propOrder = { "objectGroupParam" })
public class Objectgroupparams {

	// The XML element name object-group-param differs from the field name; renaming this element
	// breaks reading existing XML.
	@XmlElement(name = "object-group-param")
	protected List<Objectgroupparam> objectGroupParam;

	/**
	 * Gets the value of the objectGroupParam property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the objectGroupParam property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getObjectGroupParam().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link Objectgroupparam }
	 * 
	 * 
	 */
	public List<Objectgroupparam> getObjectGroupParam() {
		// The list is created on first access, so an empty sequence gives an empty list and never
		// null.
		if (objectGroupParam == null) {
			objectGroupParam = new ArrayList<Objectgroupparam>();
		}
		return this.objectGroupParam;
	}

}
