package com.solvavo.middleware.registry.vo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for serviceType complex type: a kind of service (the value a service names in its
 * type attribute) and the connector class that runs it.
 *
 * <pre>
 * &lt;complexType name="serviceType">
 *   &lt;attribute name="type" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *   &lt;attribute name="connector" type="{http://www.w3.org/2001/XMLSchema}string" />
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "serviceType")
public class ServiceType {

	@XmlAttribute(required = true)
	protected String type;
	@XmlAttribute
	protected String connector;

	public String getType() {
		return type;
	}

	public void setType(String value) {
		this.type = value;
	}

	public String getConnector() {
		return connector;
	}

	public void setConnector(String value) {
		this.connector = value;
	}

}
