/*
 * Describes one service as a JAXB-bound bean: id, type, SMS, cache, password and security
 * attributes, plus config, input and output blocks and an Application reference kept out of
 * binding. getCopy builds a new Service from these fields. toXMLString writes the same data out as
 * an XML string by hand. The isSecurity methods classify the security string, which
 * MBAASGateWayWrapper.isAuthorized reads to decide whether and how to ask the gateway.
 */
package com.solvavo.middleware.registry.vo;

import java.io.Serializable;
import java.util.Iterator;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * JAXB binds through the annotated getters: the scalars become attributes of the root element, and
 * the three blocks become service-config, service-input and service-output child elements.
 */
@XmlRootElement
public class Service implements Serializable{

	private static final long serialVersionUID = 1L;
	
	/**
	 * Scalars default to "" or false, so toXMLString writes an unset attribute as an empty string
	 * or "false".
	 */
	private String id = "";
	private String serviceType = "";
	private boolean smsEnabled = false;
	private String smsCode = "";
	private boolean cachable = false;
	private String cacheduration = "";
	private String pwdEncrypted = "";
	/**
	 * Empty by default, which isSecurityAuthorizedAppUser treats the same as the
	 * authorized-app-user level.
	 */
	private String security = "";
	
	/**
	 * The three blocks start as empty objects rather than null, so toXMLString can walk them on a
	 * freshly built Service.
	 */
	private ServiceConfig serviceConfig = new ServiceConfig();
	private ServiceInput serviceInput = new ServiceInput();
	private ServiceOutput serviceOutput = new ServiceOutput();
	private Application application = null;

	@XmlElement(name="service-config")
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
		pwdEncrypted = passwordEncrypted;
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
	@XmlElement(name="service-input")
	public ServiceInput getServiceInput() {
		return serviceInput;
	}
	public void setServiceInput(ServiceInput serviceInput) {
		this.serviceInput = serviceInput;
	}
	@XmlElement(name="service-output")
	public ServiceOutput getServiceOutput() {
		return serviceOutput;
	}
	public void setServiceOutput(ServiceOutput serviceOutput) {
		this.serviceOutput = serviceOutput;
	}
	@XmlAttribute(name="type")
	public String getServiceType() {
		return serviceType;
	}
	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}
	@XmlAttribute(name="smscode")
	public String getSmsCode() {
		return smsCode;
	}
	public void setSmsCode(String smsCode) {
		this.smsCode = smsCode;
	}
	@XmlAttribute(name="smsenabled")
	public boolean isSmsEnabled() {
		return smsEnabled;
	}
	public void setSmsEnabled(boolean smsEnabled) {
		this.smsEnabled = smsEnabled;
	}
	/**
	 * Two services match when their ids are equal, whatever their other fields hold. svc must be
	 * non-null and this id non-null, or a NullPointerException results.
	 */
	public boolean isEquals(Service svc) {
		if(id.equals(svc.id)) {
			return true;
		}
		return false;
	}
	
	/**
	 * The copy shares the same ServiceConfig object as this service, while input and output are
	 * copied through their own getCopy. Application is not carried over, so the copy's application
	 * is null.
	 */
	public Service getCopy() {
		Service service = new Service();
		service.setId(id);
		service.setPasswordEncrypted(pwdEncrypted);
		service.setCachable(cachable);
		service.setCacheduration(cacheduration);
		service.setServiceConfig(serviceConfig);
		service.setServiceInput(serviceInput.getCopy());
		service.setServiceOutput(serviceOutput.getCopy());
		service.setServiceType(serviceType);
		service.setSmsCode(smsCode);
		service.setSmsEnabled(smsEnabled);
		service.setSecurity(security);
		
		return service;
	}
	
	/**
	 * Writes the service element with its scalar attributes, then the config, input and output
	 * blocks in that fixed order, with booleans as "true" or "false". For example, a new Service
	 * with only id "s1" and type "soap" set yields a service element carrying those attributes,
	 * followed by empty service-config, service-input and service-output elements.
	 */
	public String toXMLString() {
		StringBuffer sb = new StringBuffer();
		// Writes the service attributes under the same names that JAXB binds, including
		// passwordencrypted and security.
		sb.append("<service id=\""+id+"\" type=\""+serviceType+"\" smsenabled=\""+smsEnabled+"\" smscode=\""+smsCode+"\" cachable=\""+cachable+"\" cacheduration=\""+cacheduration+"\" passwordencrypted=\""+pwdEncrypted+"\" security=\""+security+"\" >");
		sb.append("<service-config>");
		// Only the config list is checked for null; the input and output lists below are iterated
		// directly and must be non-null.
		if( serviceConfig.getServiceConfig() != null && !serviceConfig.getServiceConfig().isEmpty()) {
			Iterator <ConfigParam>configItr = serviceConfig.getServiceConfig().iterator();
			ConfigParam cParam;
			while(configItr.hasNext()) {
				cParam = configItr.next();
				sb.append("<config-param name=\""+StringEscapeUtils.escapeXml(cParam.getName())+"\" value=\""+StringEscapeUtils.escapeXml(cParam.getValue())+"\"/>");
			}
			
		}
		sb.append("</service-config>");
		sb.append("<service-input>");	
		// Top-level input params carry an order attribute; the params nested in template-params
		// and headers below do not.
		Iterator <Param> inputParamItr = serviceInput.getParams().iterator();
		Param param;
		while(inputParamItr.hasNext()) {
			param = inputParamItr.next();
			sb.append("<param name=\""+StringEscapeUtils.escapeXml(param.getName())+"\" datatype=\""+StringEscapeUtils.escapeXml(param.getDataType())+"\" src=\""+StringEscapeUtils.escapeXml(param.getSource())+"\" target=\""+StringEscapeUtils.escapeXml(param.getTarget())+"\" sms-name=\""+StringEscapeUtils.escapeXml(param.getSmsName())+"\" order=\""+param.getOrder()+"\"/>");
		}
		Iterator <TemplateParam> templateItr = serviceInput.getTemplateParams().iterator();
		while(templateItr.hasNext()) {
			TemplateParam tParam = templateItr.next();
			// A space precedes datatype here, so the output attributes stay separate.
			sb.append("<template-param name=\""+StringEscapeUtils.escapeXml(tParam.getName())+"\" value=\""+StringEscapeUtils.escapeXml(tParam.getValue())+"\" datatype=\""+StringEscapeUtils.escapeXml(tParam.getDataType())+"\" target=\""+StringEscapeUtils.escapeXml(tParam.getTarget())+"\" order=\""+StringEscapeUtils.escapeXml(tParam.getOrder())+"\">");
			Iterator <Param> paramItr = tParam.getParam().iterator();
			while(paramItr.hasNext()) {
				param = paramItr.next();
				sb.append("<param name=\""+StringEscapeUtils.escapeXml(param.getName())+"\" datatype=\""+StringEscapeUtils.escapeXml(param.getDataType())+"\" src=\""+StringEscapeUtils.escapeXml(param.getSource())+"\" target=\""+StringEscapeUtils.escapeXml(param.getTarget())+"\" sms-name=\""+StringEscapeUtils.escapeXml(param.getSmsName())+"\"/>");
			}
			sb.append("</template-param>");
		}
		
		//header params
		Iterator <Header> inputHeaderItr = serviceInput.getHeaders().iterator();
		while(inputHeaderItr.hasNext()) {
			Header header = inputHeaderItr.next();
			// As with template params, a space separates datatype from the name
			// attribute.
			sb.append("<header name=\""+StringEscapeUtils.escapeXml(header.getName())+"\" datatype=\""+StringEscapeUtils.escapeXml(header.getDatatype())+"\">");
			Iterator <Param> paramItr = header.getParam().iterator();
			while(paramItr.hasNext()) {
				param = paramItr.next();
				sb.append("<param name=\""+StringEscapeUtils.escapeXml(param.getName())+"\" datatype=\""+StringEscapeUtils.escapeXml(param.getDataType())+"\" src=\""+StringEscapeUtils.escapeXml(param.getSource())+"\" target=\""+StringEscapeUtils.escapeXml(param.getTarget())+"\" sms-name=\""+StringEscapeUtils.escapeXml(param.getSmsName())+"\"/>");
			}
			sb.append("</header>");
		}
		// Properties are written with the param tag, not a tag of their own, and carry no sms-name
		// attribute.
		Iterator <Property> propertyItr = serviceInput.getProperties().iterator();
		while(propertyItr.hasNext()) {
			Property property = propertyItr.next();
			sb.append("<param name=\""+StringEscapeUtils.escapeXml(property.getName())+"\" datatype=\""+StringEscapeUtils.escapeXml(property.getDatatype())+"\" src=\""+StringEscapeUtils.escapeXml(property.getSource())+"\" target=\""+StringEscapeUtils.escapeXml(property.getTarget())+"\"/>");
		}
		sb.append("</service-input>");
		
		//output params
		sb.append("<service-output>");
		// Output params, headers and properties use the same element shapes as their input
		// counterparts.
		Iterator <Param> outputParamItr = serviceOutput.getParams().iterator();
		while(outputParamItr.hasNext()) {
			param = outputParamItr.next();
			sb.append("<param name=\""+StringEscapeUtils.escapeXml(param.getName())+"\" datatype=\""+StringEscapeUtils.escapeXml(param.getDataType())+"\" src=\""+StringEscapeUtils.escapeXml(param.getSource())+"\" target=\""+StringEscapeUtils.escapeXml(param.getTarget())+"\" sms-name=\""+StringEscapeUtils.escapeXml(param.getSmsName())+"\" order=\""+StringEscapeUtils.escapeXml(param.getOrder())+"\"/>");
		}
		
		Iterator <Header> outputHeaderItr = serviceOutput.getHeaders().iterator();
		while(outputHeaderItr.hasNext()) {
			Header header = outputHeaderItr.next();
			sb.append("<header name=\""+StringEscapeUtils.escapeXml(header.getName())+"\" datatype=\""+StringEscapeUtils.escapeXml(header.getDatatype())+"\">");
			Iterator <Param> paramItr = header.getParam().iterator();
			while(paramItr.hasNext()) {
				param = paramItr.next();
				sb.append("<param name=\""+StringEscapeUtils.escapeXml(param.getName())+"\" datatype=\""+StringEscapeUtils.escapeXml(param.getDataType())+"\" src=\""+StringEscapeUtils.escapeXml(param.getSource())+"\" target=\""+StringEscapeUtils.escapeXml(param.getTarget())+"\" sms-name=\""+StringEscapeUtils.escapeXml(param.getSmsName())+"\"/>");
			}
			sb.append("</header>");
		}
		
		Iterator <Property> outputPropertyItr = serviceOutput.getProperties().iterator();
		while(outputPropertyItr.hasNext()) {
			Property property = outputPropertyItr.next();
			sb.append("<param name=\""+StringEscapeUtils.escapeXml(property.getName())+"\" datatype=\""+StringEscapeUtils.escapeXml(property.getDatatype())+"\" src=\""+StringEscapeUtils.escapeXml(property.getSource())+"\" target=\""+StringEscapeUtils.escapeXml(property.getTarget())+"\"/>");
		}
		
		//dataset
		Iterator <Dataset> datasetItr = serviceOutput.getDatasets().iterator();
		while(datasetItr.hasNext()) {
			Dataset dataset = datasetItr.next();
			sb.append("<dataset id=\""+dataset.getId()+"\" src=\""+dataset.getSource()+"\">");
			Iterator <Param> paramItr = dataset.getParams().iterator();
			while(paramItr.hasNext()) {
				param = paramItr.next();
				sb.append("<param name=\""+StringEscapeUtils.escapeXml(param.getName())+"\" datatype=\""+StringEscapeUtils.escapeXml(param.getDataType())+"\" src=\""+StringEscapeUtils.escapeXml(param.getSource())+"\" target=\""+StringEscapeUtils.escapeXml(param.getTarget())+"\" sms-name=\""+StringEscapeUtils.escapeXml(param.getSmsName())+"\"/>");
			}
			sb.append("</dataset>");
		}
		
		//typed dataset
		Iterator <ServiceType> typeItr = serviceOutput.getTypedParams().iterator();
		while(typeItr.hasNext()) {
			ServiceType serviceType = typeItr.next();
			sb.append("<service-type name=\""+serviceType.getName()+"\" order=\""+serviceType.getOrder()+"\">");
			Iterator <Dataset> typedDatasetItr = serviceType.getDatasets().iterator();
			while(typedDatasetItr.hasNext()) {
				Dataset dataset = typedDatasetItr.next();
				sb.append("<dataset id=\""+StringEscapeUtils.escapeXml(dataset.getId())+"\" src=\""+StringEscapeUtils.escapeXml(dataset.getSource())+"\">");
				Iterator <Param> paramItr = dataset.getParams().iterator();
				while(paramItr.hasNext()) {
					param = paramItr.next();
					sb.append("<param name=\""+StringEscapeUtils.escapeXml(param.getName())+"\" datatype=\""+StringEscapeUtils.escapeXml(param.getDataType())+"\" src=\""+StringEscapeUtils.escapeXml(param.getSource())+"\" target=\""+StringEscapeUtils.escapeXml(param.getTarget())+"\" sms-name=\""+StringEscapeUtils.escapeXml(param.getSmsName())+"\"/>");
				}
				sb.append("</dataset>");
			}
			sb.append("</service-type>");
		}
		
		sb.append("</service-output>");
		sb.append("</service>");
		return sb.toString();
	}
	@XmlAttribute(name="security",required=false)
	public String getSecurity() {
		return security;
	}
	public void setSecurity(String security) {
		this.security = security;
	}
	
	public boolean isSecurityPublicApp(){
		// The enum's string is the receiver of equals, so a null security gives false instead of
		// throwing.
		return SecurityTypeEnum.PUBLIC_APP.getSecurityType().equals(getSecurity()) ;
	}
	/**
	 * Matches only the exact enum string; unlike the user level, an empty or null security does
	 * not count here.
	 */
	public boolean isSecurityAuthorizedApp(){
		return SecurityTypeEnum.AUTHORIZED_APP.getSecurityType().equals(getSecurity());
	}
	public boolean isSecurityAuthorizedAppUser(){
		// Also true when security is null or "". A Service left at its defaults therefore counts
		// as authorized-app-user, and isAuthorized appends its id to the resource path when an
		// appId is given.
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
