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
 * Java class for objectgroup complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="objectgroup">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}object-group-params" minOccurs="0"/>
 *         &lt;element ref="{}object" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="name" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "objectgroup", propOrder = { "objectGroupParams", "object" })
public class Objectgroup {

	// object-group-params may occur at most once, so this field holds null when the element is
	// absent.
	@XmlElement(name = "object-group-params")
	protected Objectgroupparams objectGroupParams;
	// With no @XmlElement, this list binds to elements named "object" under field access; the
	// element type is this package's Object class, not java.lang.Object.
	protected List<Object> object;
	// The name attribute is optional and stays null when it is omitted.
	@XmlAttribute(name = "name")
	protected String name;

	/**
	 * Gets the value of the objectGroupParams property.
	 * 
	 * @return possible object is {@link Objectgroupparams }
	 * 
	 */
	public Objectgroupparams getObjectGroupParams() {
		return objectGroupParams;
	}

	/**
	 * Sets the value of the objectGroupParams property.
	 * 
	 * @param value
	 *            allowed object is {@link Objectgroupparams }
	 * 
	 */
	public void setObjectGroupParams(Objectgroupparams value) {
		this.objectGroupParams = value;
	}

	/**
	 * Gets the value of the object property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the object property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getObject().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link Object }
	 * 
	 * 
	 */
	public List<Object> getObject() {
		// The list is created lazily, so getObject never returns null even when no object elements
		// were read.
		if (object == null) {
			object = new ArrayList<Object>();
		}
		return this.object;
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

}
