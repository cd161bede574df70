package com.solvavo.middleware.registry.vo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for enumvalues complex type: the values an enumerated field allows.
 *
 * <pre>
 * &lt;complexType name="enumvalues">
 *   &lt;sequence>
 *     &lt;element name="enum-value" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded" minOccurs="0"/>
 *   &lt;/sequence>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "enumvalues", propOrder = { "enumValue" })
public class Enumvalues {

	@XmlElement(name = "enum-value")
	protected List<String> enumValue;

	public List<String> getEnumValue() {
		if (enumValue == null) {
			enumValue = new ArrayList<String>();
		}
		return this.enumValue;
	}

}
