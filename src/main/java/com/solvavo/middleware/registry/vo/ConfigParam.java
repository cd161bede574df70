package com.solvavo.middleware.registry.vo;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * One setting of a service or an application (a "config-param" element): a name and a value,
 * and for a param that calls another app's service, that app's id and API version.
 */
public class ConfigParam implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name = "";
	private String value = "";
	// Set only for a param that calls a service of another app; null otherwise.
	private String appid;
	private String apiVersion;

	public ConfigParam() {
	}

	public ConfigParam(String name, String value) {
		this.name = name;
		this.value = value;
	}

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

	/** The app whose service this param points to, when it is not the calling app. */
	@XmlAttribute(name = "appid")
	public String getAppid() {
		return appid;
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}

	/** The version of that app's API; null means the app's runtime version. */
	@XmlAttribute(name = "api-version")
	public String getApiVersion() {
		return apiVersion;
	}

	public void setApiVersion(String apiVersion) {
		this.apiVersion = apiVersion;
	}

	/**
	 * Returns a new ConfigParam with the same attributes.
	 */
	public ConfigParam getCopy() {
		ConfigParam copy = new ConfigParam(name, value);
		copy.setAppid(appid);
		copy.setApiVersion(apiVersion);
		return copy;
	}

	@Override
	public String toString() {
		return "ConfigParam [name=" + name + ", value=" + value + "]";
	}

}
