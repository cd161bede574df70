package com.solvavo.middleware.registry.vo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for output-param complex type: an output name and the input path it is mapped from.
 *
 * <pre>
 * &lt;complexType name="output-param">
 *   &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *   &lt;attribute name="inputpath" type="{http://www.w3.org/2001/XMLSchema}string" />
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "output-param")
public class OutputParam {

	@XmlAttribute(required = true)
	protected String name;
	@XmlAttribute
	protected String inputpath;

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getInputpath() {
		return inputpath;
	}

	public void setInputpath(String value) {
		this.inputpath = value;
	}

}
