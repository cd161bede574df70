/*
 * Holds one service entry for JAXB: the getter annotations map the scalar settings to XML
 * attributes and the config, input, output and mapping objects to child elements. The owning
 * application is kept out of the XML and set separately. Fields start as empty strings, false, or
 * fresh child objects, so an absent attribute or element reads back as that default rather than
 * null. The security checks compare the stored security string against SecurityTypeEnum values.
 */
package com.solvavo.middleware.registry.vo;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang.StringUtils;

/**
 * A single service entry with its configuration, input, output and mappings.
 * 
 */

@XmlRootElement
public class Service implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * The empty-string defaults keep the equals calls in isEquals and the security checks away
     * from null unless a setter passes null in.
     */
    private String id = "";
    private String serviceType = "";
    private boolean smsEnabled = false;
    private String smsCode = "";
    private boolean cachable = false;
    private String cacheduration = "";
    /**
     * Two attribute bindings share this field. The pwdEncrypted and passwordencrypted accessors
     * both read and write it, so either XML attribute sets the same value, and marshalling writes
     * it under both names.
     */
    private String pwdEncrypted = "";
    private String security="";
    private String endpoint = "";
    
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
    private ServiceConfig serviceConfig = new ServiceConfig();
    private ServiceInput serviceInput = new ServiceInput();
    private ServiceOutput serviceOutput = new ServiceOutput();
    private ServiceMappings serviceMappings = new ServiceMappings();
    /**
     * Its getter is XmlTransient, so it stays null after unmarshalling until setApplication is
     * called.
     */
    private Application application = null;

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

    @XmlAttribute()
    public boolean isCachable() {
        return cachable;
    }

    public void setCachable(boolean cachable) {
        this.cachable = cachable;
    }

    @XmlAttribute()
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

    /**
     * Compares ids only, with String.equals, so services with the same id match whatever their
     * other settings. svc must not be null.
     */
    public boolean isEquals(Service svc) {
        if (id.equals(svc.id)) {
            return true;
        } else {
            return false;
        }

    }

    @XmlAttribute(name = "security", required = false)
	public String getSecurity() {
		return security;
	}

	public void setSecurity(String security) {
		this.security = security;
	}

	/**
	 * The constant is on the left of equals, so a null security gives false instead of an
	 * exception.
	 */
	public boolean isSecurityPublicApp(){
		return SecurityTypeEnum.PUBLIC_APP.getSecurityType().equals(getSecurity());
	}
	
	public boolean isSecurityAuthorizedApp(){
		return SecurityTypeEnum.AUTHORIZED_APP.getSecurityType().equals(getSecurity());
	}
	
	/**
	 * Also true when security is null or empty, so a service with no security attribute counts as
	 * authorized_app_user. For example, "" gives true and "public" gives false.
	 */
	public boolean isSecurityAuthorizedAppUser(){
		return SecurityTypeEnum.AUTHORIZED_APP_USER.getSecurityType().equals(getSecurity()) || StringUtils.isEmpty(getSecurity());
	}

	@XmlTransient
	public Application getApplication() {
		return application;
	}

	public void setApplication(Application application) {
		this.application = application;
	}
	
}
