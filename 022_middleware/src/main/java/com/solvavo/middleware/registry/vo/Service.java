/*
 * Holds one service registry entry as a JAXB-bound bean: scalar settings become XML attributes and
 * the nested config, mappings, input and output objects become child elements. Every field starts
 * non-null, so an entry built with the no-arg constructor or unmarshalled from XML that omits a
 * value still reads empty strings, false or fresh child objects. getCopy builds a new entry from
 * the scalar fields and copies of the input and output, while the config and mappings objects are
 * passed to the copy as the same references.
 */
package com.solvavo.middleware.registry.vo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the marshalled child element order as service-config, service-mappings,
 * service-input, service-output, regardless of the order the getters are declared in.
 */
@XmlRootElement
@XmlType(name = "service", propOrder = { "serviceConfig", "serviceMappings", "serviceInput", "serviceOutput" })
public class Service implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id = "";

	private String desc = "";
	private String serviceType = "";
	private boolean smsEnabled = false;
	private String smsCode = "";
	private boolean cachable = false;
	private String cacheduration = "";
	private String pwdEncrypted = "";
	private String security = "";
	private String endpoint = "";
	private ServiceConfig serviceConfig = new ServiceConfig();
	private ServiceInput serviceInput = new ServiceInput();
	private ServiceOutput serviceOutput = new ServiceOutput();
	private ServiceMappings serviceMappings = new ServiceMappings();
	
	// Excluded from Java serialization by transient and from XML by the XmlTransient getter; after
	// Java deserialization this field is null, since field initializers do not run for a
	// Serializable class.
	private transient Map<String, java.lang.Object> customObjMap = new HashMap<String, java.lang.Object>();
	
	
	
	// This getter and getPasswordEncrypted read and write the same field, so marshalling emits
	// both the pwdEncrypted and passwordencrypted attributes with the same value, and either
	// attribute in the input sets it.
	@XmlAttribute(name = "pwdEncrypted")
	public String getPwdEncrypted() {
		return pwdEncrypted;
	}

	public void setPwdEncrypted(String pwdEncrypted) {
		this.pwdEncrypted = pwdEncrypted;
	}

	@XmlAttribute(name = "endpoint")
	public String getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	@XmlElement(name = "service-mappings")
	public ServiceMappings getServiceMappings() {
		return serviceMappings;
	}

	public void setServiceMappings(ServiceMappings serviceMappings) {
		this.serviceMappings = serviceMappings;
	}

	@XmlElement(name = "service-config")
	public ServiceConfig getServiceConfig() {
		return serviceConfig;
	}

	public void setServiceConfig(ServiceConfig serviceConfig) {
		this.serviceConfig = serviceConfig;
	}

	@XmlAttribute(name = "passwordencrypted")
	public String getPasswordEncrypted() {
		return pwdEncrypted;
	}

	public void setPasswordEncrypted(String passwordEncrypted) {
		this.pwdEncrypted = passwordEncrypted;
	}

	@XmlAttribute
	public boolean isCachable() {
		return cachable;
	}

	public void setCachable(boolean cachable) {
		this.cachable = cachable;
	}

	@XmlAttribute
	public String getCacheduration() {
		return cacheduration;
	}

	public void setCacheduration(String cacheduration) {
		this.cacheduration = cacheduration;
	}

	@XmlAttribute
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@XmlAttribute
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	@XmlElement(name = "service-input")
	public ServiceInput getServiceInput() {
		return serviceInput;
	}

	public void setServiceInput(ServiceInput serviceInput) {
		this.serviceInput = serviceInput;
	}

	@XmlElement(name = "service-output")
	public ServiceOutput getServiceOutput() {
		return serviceOutput;
	}

	public void setServiceOutput(ServiceOutput serviceOutput) {
		this.serviceOutput = serviceOutput;
	}

	@XmlAttribute(name = "type")
	public String getServiceType() {
		return serviceType;
	}

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}

	@XmlAttribute(name = "smscode")
	public String getSmsCode() {
		return smsCode;
	}

	public void setSmsCode(String smsCode) {
		this.smsCode = smsCode;
	}

	@XmlAttribute(name = "smsenabled")
	public boolean isSmsEnabled() {
		return smsEnabled;
	}

	public void setSmsEnabled(boolean smsEnabled) {
		this.smsEnabled = smsEnabled;
	}

	// Identity is decided by id alone; two entries that both still hold the default empty id
	// compare equal, and a null svc throws NullPointerException.
	public boolean isEquals(Service svc) {
		if (this.id.equals(svc.id)) {
			return true;
		}

		return false;
	}

	@XmlAttribute(name = "security", required = false)
	public String getSecurity() {
		return security;
	}

	public void setSecurity(String security) {
		this.security = security;
	}
	
	
	@XmlTransient
	public Map<String, java.lang.Object> getCustomObjMap() {
		return customObjMap;
	}

	public void setCustomObjMap(Map<String, java.lang.Object> customObjMap) {
		this.customObjMap = customObjMap;
	}

	// The copy gets its own new empty customObjMap rather than this entry's map.
	public Service getCopy() {
		Service service = new Service();
		service.setId(id);
		service.setPasswordEncrypted(pwdEncrypted);
		service.setCachable(cachable);
		service.setCacheduration(cacheduration);
		service.setEndpoint(endpoint);
		service.setDesc(desc);
		// The mappings and config objects are handed over as the same references, so changes made
		// through the copy's mappings or config also show up on this entry.
		service.setServiceMappings(serviceMappings);
		service.setServiceConfig(serviceConfig);
		// Input and output go through their own getCopy, so the copy's input and output can change
		// without touching this entry's.
		service.setServiceInput(serviceInput.getCopy());
		service.setServiceOutput(serviceOutput.getCopy());
		service.setServiceType(serviceType);
		service.setSmsCode(smsCode);
		service.setSmsEnabled(smsEnabled);
		service.setSecurity(security);
		
		return service;
	}
}
