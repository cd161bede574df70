package com.solvavo.middleware.registry.vo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for indexfield complex type: names one field of the object.
 *
 * <pre>
 * &lt;complexType name="indexfield">
 *   &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "indexfield")
public class Indexfield {

	@XmlAttribute(required = true)
	protected String name;

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

}
