package com.solvavo.middleware.registry.vo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for picklistvalue complex type: one allowed value of a pick-list field.
 *
 * <pre>
 * &lt;complexType name="picklistvalue">
 *   &lt;attribute name="value" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *   &lt;attribute name="label" type="{http://www.w3.org/2001/XMLSchema}string" />
 *   &lt;attribute name="active" type="{http://www.w3.org/2001/XMLSchema}boolean" default="true" />
 *   &lt;attribute name="isdefault" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" />
 *   &lt;attribute name="sequenceid" type="{http://www.w3.org/2001/XMLSchema}int" />
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "picklistvalue")
public class Picklistvalue {

	@XmlAttribute(required = true)
	protected String value;
	@XmlAttribute
	protected String label;
	// Boxed so that an absent attribute can fall back to the schema default.
	@XmlAttribute
	protected Boolean active;
	@XmlAttribute
	protected Boolean isdefault;
	@XmlAttribute
	protected Integer sequenceid;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String value) {
		this.label = value;
	}

	/**
	 * A value is active unless the attribute says otherwise.
	 */
	public boolean isActive() {
		return active == null ? true : active.booleanValue();
	}

	public void setActive(Boolean value) {
		this.active = value;
	}

	public boolean isIsdefault() {
		return isdefault == null ? false : isdefault.booleanValue();
	}

	public void setIsdefault(Boolean value) {
		this.isdefault = value;
	}

	public Integer getSequenceid() {
		return sequenceid;
	}

	public void setSequenceid(Integer value) {
		this.sequenceid = value;
	}

}
