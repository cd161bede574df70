package com.solvavo.middleware.registry.vo;

import java.io.Serializable;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * One parameter of a service input or output (a "param" element): where its value comes from
 * (src and sourcevalue), where it goes (target), its data type, its format and its default.
 * <p>
 * Bound through the getters, like Dataset; the enclosing element is linked as the parent after
 * unmarshalling and is never marshalled. (java.lang.Object is written out in full in this package,
 * where Object names the data-model object class.)
 */
public class Param implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name = "";
	private String value = "";
	private String source = "";
	private String sourcevalue = "";
	private String dataType = "";
	private String target = "";
	private String format = "";
	private String formatvalue = "";
	private String defaultValue = "";
	private String description = "";
	private String encode = "";
	private String escape = "";
	private String accessType = "";
	private transient GenericInOut parent;

	@XmlAttribute(name = "name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlAttribute(name = "value")
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/** Where the value comes from: request, session, constant, or an expression on the response. */
	@XmlAttribute(name = "src")
	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	/** The name or expression looked up in the source. */
	@XmlAttribute(name = "sourcevalue")
	public String getSourcevalue() {
		return sourcevalue;
	}

	public void setSourcevalue(String sourcevalue) {
		this.sourcevalue = sourcevalue;
	}

	@XmlAttribute(name = "datatype")
	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	/** Where the value goes besides the result, e.g. "session". */
	@XmlAttribute(name = "target")
	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	@XmlAttribute(name = "format")
	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	@XmlAttribute(name = "formatvalue")
	public String getFormatvalue() {
		return formatvalue;
	}

	public void setFormatvalue(String formatvalue) {
		this.formatvalue = formatvalue;
	}

	@XmlAttribute(name = "defaultvalue")
	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	@XmlAttribute(name = "description")
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/** "true" when the value is URL-encoded before it is sent. */
	@XmlAttribute(name = "encode")
	public String getEncode() {
		return encode;
	}

	public void setEncode(String encode) {
		this.encode = encode;
	}

	/** "true" when the value is escaped for the request body it goes into. */
	@XmlAttribute(name = "escape")
	public String getEscape() {
		return escape;
	}

	public void setEscape(String escape) {
		this.escape = escape;
	}

	@XmlAttribute(name = "accessType")
	public String getAccessType() {
		return accessType;
	}

	public void setAccessType(String accessType) {
		this.accessType = accessType;
	}

	@XmlTransient
	public GenericInOut getParent() {
		return parent;
	}

	public void setParent(GenericInOut parent) {
		this.parent = parent;
	}

	/**
	 * Called by JAXB after this element is read, to link it to the enclosing element.
	 */
	public void afterUnmarshal(Unmarshaller u, java.lang.Object parent) {
		if (parent instanceof GenericInOut) {
			this.parent = (GenericInOut) parent;
		}
	}

	/**
	 * Returns a new Param with the same attributes; the parent is left for the caller to set.
	 */
	public Param getCopy() {
		Param copy = new Param();
		copyTo(copy);
		return copy;
	}

	/** Copies the attributes of this param into another one (subclasses reuse it). */
	protected void copyTo(Param copy) {
		copy.setName(name);
		copy.setValue(value);
		copy.setSource(source);
		copy.setSourcevalue(sourcevalue);
		copy.setDataType(dataType);
		copy.setTarget(target);
		copy.setFormat(format);
		copy.setFormatvalue(formatvalue);
		copy.setDefaultValue(defaultValue);
		copy.setDescription(description);
		copy.setEncode(encode);
		copy.setEscape(escape);
		copy.setAccessType(accessType);
	}

	@Override
	public String toString() {
		return "Param [name=" + name + ", source=" + source + ", sourcevalue=" + sourcevalue + ", dataType="
				+ dataType + "]";
	}

}
