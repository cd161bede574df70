package com.solvavo.middleware.registry.vo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for var-param complex type: one input path of a mapping variable.
 *
 * <pre>
 * &lt;complexType name="var-param">
 *   &lt;attribute name="path" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "var-param")
public class VarParam {

	@XmlAttribute(required = true)
	protected String path;

	public String getPath() {
		return path;
	}

	public void setPath(String value) {
		this.path = value;
	}

}
