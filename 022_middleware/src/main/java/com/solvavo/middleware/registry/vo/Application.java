/*
 * Root JAXB binding for an application document. Identity and audit metadata are XML attributes,
 * and six sections (app-config, endpoints, functions, object-groups, object-mappings, services)
 * are child elements written in propOrder sequence. The mapping annotations sit on the getters, so
 * JAXB goes through the getter/setter pairs rather than the private fields. Every field starts
 * non-null, so a new instance marshals with empty attributes and empty section elements, and
 * callers can navigate into any section without null checks.
 */
package com.solvavo.middleware.registry.vo;

import com.wellato.mapper.registry.vo.Functions;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(name = "application", propOrder = {
			"appconfig",
			"endPoints",
			"functions",
			"objectGroups",
			"objectMappings",
			"services"
		})
public class Application implements Serializable {

	// Fixed serialization id: if it is changed, previously serialized instances fail to
	// deserialize with a class-version mismatch.
	private static final long serialVersionUID = 1L;
	// Defaults to the empty string rather than null, so a new instance writes attr="" for each
	// attribute; passing null to a setter makes JAXB leave that attribute out instead.
	private String id = "";
	private String name = "";
	private String desc = "";
	private String smsCode = "";
	private String vendor = "";
	private String lastUpdated = "";
	private String version = "";
	private String platformVersion = "";
	private String lastUpdatedIPAddress = "";
	private String lastUpdatedBy = "";
	private String apiVersion = "";
	// Each section is built eagerly, so getters never return null unless a setter was given null.
	// Unmarshalling a document that lacks a section keeps this empty default.
	private AppConfig appconfig = new AppConfig();
	private Services services = new Services();
	private ObjectGroups objectGroups = new ObjectGroups();
	private ObjectMappings objectMappings = new ObjectMappings();
	private EndPoints endPoints = new EndPoints();
	private Functions functions = new Functions();
	
	
	// Only this section is qualified with the mapper namespace. The incoming element must use that
	// namespace URI, or JAXB will not bind it here.
	@XmlElement(name="functions", namespace="http://www.wellato.com/ns/mapper")
	public Functions getFunctions() {
		return functions;
	}

	public void setFunctions(Functions functions) {
		this.functions = functions;
	}

	@XmlElement(name = "object-groups")
	public ObjectGroups getObjectGroups() {
		return objectGroups;
	}

	public void setObjectGroups(ObjectGroups objectGroups) {
		this.objectGroups = objectGroups;
	}

	@XmlElement(name = "object-mappings")
	public ObjectMappings getObjectMappings() {
		return objectMappings;
	}

	public void setObjectMappings(ObjectMappings objectMappings) {
		this.objectMappings = objectMappings;
	}

	@XmlElement(name = "endpoints")
	public EndPoints getEndPoints() {
		return endPoints;
	}

	public void setEndPoints(EndPoints endPoints) {
		this.endPoints = endPoints;
	}

	// Carries no annotation, but propOrder lists "services", so it is bound as a child element
	// named after the property.
	public Services getServices() {
		return services;
	}

	public void setServices(Services services) {
		this.services = services;
	}

	@XmlElement(name = "app-config")
	public AppConfig getAppconfig() {
		return appconfig;
	}

	public void setAppconfig(AppConfig appconfig) {
		this.appconfig = appconfig;
	}

	// A bare @XmlAttribute takes the property name (desc, id, name, vendor, version) as the
	// attribute name. The remaining attributes set explicit lowercase or hyphenated names.
	@XmlAttribute
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	@XmlAttribute
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@XmlAttribute
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlAttribute(name = "smscode")
	public String getSmsCode() {
		return smsCode;
	}

	public void setSmsCode(String smsCode) {
		this.smsCode = smsCode;
	}

	@XmlAttribute
	public String getVendor() {
		return vendor;
	}	

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	@XmlAttribute(name = "lastupdated")
	public String getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(String lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	@XmlAttribute
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@XmlAttribute(name = "platform-version")
	public String getPlatformVersion() {
		return platformVersion;
	}

	public void setPlatformVersion(String platformVersion) {
		this.platformVersion = platformVersion;
	}

	@XmlAttribute(name = "ipaddress")
	public String getLastUpdatedIPAddress() {
		return lastUpdatedIPAddress;
	}

	public void setLastUpdatedIPAddress(String lastUpdatedIPAddress) {
		this.lastUpdatedIPAddress = lastUpdatedIPAddress;
	}
	
	@XmlAttribute(name = "lastupdatedby")
	public String getLastUpdatedBy() {
		return lastUpdatedBy;
	}

	public void setLastUpdatedBy(String lastUpdatedBy) {
		this.lastUpdatedBy = lastUpdatedBy;
	}

	@XmlAttribute(name = "api-version")
	public String getApiVersion() {
		return apiVersion;
	}

	public void setApiVersion(String apiVersion) {
		this.apiVersion = apiVersion;
	}

}
