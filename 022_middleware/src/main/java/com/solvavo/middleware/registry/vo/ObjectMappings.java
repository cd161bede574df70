package com.solvavo.middleware.registry.vo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for objectMappings complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="objectMappings">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}object-mapping" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "objectMappings", propOrder = { "objectMapping" })
public class ObjectMappings {

	// The XML element is named object-mapping while the field keeps its Java name; renaming the
	// field does not change the XML, but changing this name does.
	@XmlElement(name = "object-mapping")
	protected List<ObjectMapping> objectMapping;

	/**
	 * Gets the value of the objectMapping property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the objectMapping property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getObjectMapping().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link ObjectMapping }
	 * 
	 * 
	 */
	public List<ObjectMapping> getObjectMapping() {
		// The list is created on first access, so callers never see null. An absent or empty
		// object-mapping sequence and a fresh instance both yield an empty list.
		if (objectMapping == null) {
			objectMapping = new ArrayList<ObjectMapping>();
		}
		// The live list is returned, so adding or removing items changes what this object
		// marshals.
		return this.objectMapping;
	}

}
