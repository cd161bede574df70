/*
 * Represents a service definition as a JAXB root element, with scalar attributes and config, input
 * and output sections. getCopy builds a new Service, copying input and output through their own
 * getCopy but sharing the same ServiceConfig object. toXMLString builds markup by hand rather than
 * through JAXB. It writes the config, then the input params, template params, headers and
 * properties, then the output params, headers, properties, datasets and typed params, always in
 * that fixed order.
 */
package com.solvavo.middleware.registry.vo;

import java.io.Serializable;
import java.util.Iterator;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringEscapeUtils;

/** 
 * This vo class represents Service definition.
 * 
 */
@XmlRootElement
public class Service implements Serializable {
  
  private static final long serialVersionUID = 1L;
  /**
   * String fields start empty rather than null, so isEquals can call id.equals on a fresh
   * instance. After setId(null), isEquals throws NullPointerException.
   */
  private String id = "";
  private String serviceType = "";
  private boolean smsEnabled = false;
  private String smsCode = "";
  private boolean cachable = false;
  private String cacheduration = "";
  private String pwdEncrypted = "";
  
  /**
   * The three sections are created eagerly because toXMLString dereferences each of them without a
   * null check. Passing null to a section setter makes toXMLString throw.
   */
  private ServiceConfig serviceConfig = new ServiceConfig();
  private ServiceInput serviceInput =  new ServiceInput();
  private ServiceOutput serviceOutput = new ServiceOutput();
  
  @XmlElement(name="service-config")
  public ServiceConfig getServiceConfig() {
    return serviceConfig;
  }

  public void setServiceConfig(ServiceConfig serviceConfig) {
    this.serviceConfig = serviceConfig;
  }

  /**
   * The XML attribute is named "passwordencrypted" while the field is pwdEncrypted. The JAXB
   * property is defined by this getter and setter pair, not by the field.
   */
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
   * Identity rests on id alone, so two services with the same id but different type, config or
   * params count as equal. A null svc throws NullPointerException.
   */
  public boolean isEquals(Service svc) {
    if(id.equals(svc.id))
      return true;
    return false;
  } 
  
  /**
	 * This method is for getting the copy of the given  Service object.
	 * 
	 * @return : Service object.
	 */
  public Service getCopy(){
    Service service=new Service();
    service.setId(id);
    service.setPasswordEncrypted(pwdEncrypted);
    service.setCachable(cachable);
    service.setCacheduration(cacheduration);
    // The copy shares this instance's ServiceConfig object, so a config change made through either
    // service shows in both. Input and output, by contrast, are copied.
    service.setServiceConfig(serviceConfig);
    service.setServiceInput(serviceInput.getCopy());
    service.setServiceOutput(serviceOutput.getCopy());
    service.setServiceType(serviceType);
    service.setSmsCode(smsCode);
    service.setSmsEnabled(smsEnabled);
    return service;
  }
  
  
	public String toXMLString() {
		StringBuffer sb = new StringBuffer();
		// Root attributes are concatenated directly. For example, id "a1", type "rest" and
		// defaults elsewhere give <service id="a1" type="rest" smsenabled="false" smscode=""
		// cacheable="false" cacheduration="" >. The passwordencrypted value is not written.
		sb.append("<service id=\"" + id + "\" " + "type=\"" + serviceType
				+ "\" " + "smsenabled=\"" + smsEnabled + "\" " + "smscode=\""
				+ smsCode + "\" " + "cacheable=\"" + cachable + "\" "
				+ "cacheduration=\"" + cacheduration + "\" " +">"
				);
		
		sb.append("<service-config>");
		// Both null and empty config lists skip the loop. The surrounding tags are appended
		// outside this check, so the result is still an empty <service-config></service-config>
		// pair.
		if (serviceConfig.getServiceConfig() != null
				&& !serviceConfig.getServiceConfig().isEmpty()) {
			for (Iterator itr = serviceConfig.getServiceConfig().iterator(); itr
					.hasNext();) {
				ConfigParam cParam = (ConfigParam) itr.next(); 
				// StringEscapeUtils.escapeXml turns &, <, >, double and single quotes into
				// entities, so a value such as a"b becomes a&quot;b and cannot end the attribute
				// early.
				sb.append("<config-param name=\"" 
						+ StringEscapeUtils.escapeXml(cParam.getName()) + "\" value=\""	
						+ StringEscapeUtils.escapeXml(cParam.getValue()) + "\"/>");
			}
		}
		sb.append("</service-config>");
		
		sb.append("<service-input>");
		for (Iterator itr = serviceInput.getParams().iterator(); itr.hasNext();) {
			Param param = (Param) itr.next();
			// Input params are the only input entries written with an order attribute. The order
			// value is appended as returned, next to the escaped strings.
			sb.append("<param name=" + "\""
					+ StringEscapeUtils.escapeXml(param.getName()) + "\" datatype=\""
					+ StringEscapeUtils.escapeXml(param.getDataType()) + "\" src=\""
					+ StringEscapeUtils.escapeXml(param.getSource()) + "\" target=\""
					+ StringEscapeUtils.escapeXml(param.getTarget()) + "\" sms-name=\""
					+ StringEscapeUtils.escapeXml(param.getSmsName())
					+ "\" order=\"" + param.getOrder() + "\"/>");
		}

		for (Iterator itr = serviceInput.getTemplateParams().iterator(); itr
				.hasNext();) {
			TemplateParam tParam = (TemplateParam) itr.next();
			// Each template param opens an element that encloses its own params. Those nested
			// params are written without an order attribute.
			sb.append("<template-param name=\""
					+StringEscapeUtils.escapeXml(tParam.getName()) + "\" value=" + "\""							
					+ StringEscapeUtils.escapeXml(tParam.getValue())+ "\""+ " datatype=" + "\"" 
					+ StringEscapeUtils.escapeXml(tParam.getDataType()) + "\""+
					" target="+ "\"" 
					+ StringEscapeUtils.escapeXml(tParam.getTarget())+ "\"" +
					" order=" +"\"" 
					+ StringEscapeUtils.escapeXml(tParam.getOrder()) +"\"" +">" 
				    );
			for (Iterator itr1 = tParam.getParam().iterator(); itr1.hasNext();) {
				Param param = (Param) itr1.next();
				sb.append("<param name=" + "\""
						+ StringEscapeUtils.escapeXml(param.getName()) + "\" datatype=\""
						+ StringEscapeUtils.escapeXml(param.getDataType()) + "\" src=\""
						+ StringEscapeUtils.escapeXml(param.getSource()) + "\" target=\""
						+ StringEscapeUtils.escapeXml(param.getTarget()) + "\" sms-name=\""
						+ StringEscapeUtils.escapeXml(param.getSmsName()) + "\"/>");
			}
			// This closing tag must follow the nested param loop so the children stay inside their
			// template-param element.
			sb.append("</template-param>");
		}
		for (Iterator itr = serviceInput.getHeaders().iterator(); itr.hasNext();) {
			Header header = (Header) itr.next();
			// Headers follow the same open, nested params, close pattern as template params, but
			// carry only a name and a datatype.
			sb.append("<header name=\"" 
			+ StringEscapeUtils.escapeXml(header.getName()) + "\" datatype=\"" 
			+ StringEscapeUtils.escapeXml(header.getDatatype()) + "\">"
			);
			for (Iterator itr1 = header.getParam().iterator(); itr1.hasNext();) {
				Param param = (Param) itr1.next();
				sb.append("<param name=" + "\"" 
						+ StringEscapeUtils.escapeXml(param.getName()) + "\" datatype=\""
						+ StringEscapeUtils.escapeXml(param.getDataType()) + "\" src=\""
						+ StringEscapeUtils.escapeXml(param.getSource()) + "\" target=\""
						+ StringEscapeUtils.escapeXml(param.getTarget()) + "\" sms-name=\""
						+ StringEscapeUtils.escapeXml(param.getSmsName()) + "\"/>");
			}
			
			sb.append("</header>");
		}
		
		for (Iterator itr = serviceInput.getProperties().iterator(); itr.hasNext();) {
			Property property = (Property) itr.next();
			// Properties are written with the same <param> tag as params, without sms-name or
			// order. A reader of this string cannot tell them apart by element name.
			sb.append("<param name=\"" 
					+ StringEscapeUtils.escapeXml(property.getName()) + "\" datatype=\"" 
					+ StringEscapeUtils.escapeXml(property.getDatatype()) + "\" src=\"" 
					+ StringEscapeUtils.escapeXml(property.getSource()) + "\" target=\"" 
					+ StringEscapeUtils.escapeXml(property.getTarget()) + "\"/>");
		}
		
		// The input section has to be closed before the output section opens; the output side
		// repeats the input pattern for params, headers and properties.
		sb.append("</service-input>");
		sb.append("<service-output>");
		for (Iterator itr = serviceOutput.getParams().iterator(); itr.hasNext();) {
			Param param = (Param) itr.next();
			// Output params, unlike input params, pass their order through escapeXml as well.
			sb.append("<param name=" + "\"" 
					+ StringEscapeUtils.escapeXml(param.getName()) + "\" datatype=\""
					+ StringEscapeUtils.escapeXml(param.getDataType()) + "\" src=\""
					+ StringEscapeUtils.escapeXml(param.getSource()) + "\" target=\""
					+ StringEscapeUtils.escapeXml(param.getTarget()) + "\" sms-name=\""
					+ StringEscapeUtils.escapeXml(param.getSmsName()) + "\" order=\""
					+ StringEscapeUtils.escapeXml(param.getOrder()) + "\"/>");
		}
		for (Iterator itr = serviceOutput.getHeaders().iterator(); itr.hasNext();) {
			Header header = (Header) itr.next();
			sb.append("<header name=\"" 
					+ StringEscapeUtils.escapeXml(header.getName()) + "\" datatype=\""
					+ StringEscapeUtils.escapeXml(header.getDatatype()) + "\">");
			for (Iterator itr1 = header.getParam().iterator(); itr1.hasNext();) {
				Param param = (Param) itr1.next();
				sb.append("<param name=" + "\""
						+ StringEscapeUtils.escapeXml(param.getName()) + "\" datatype=\"" 
						+ StringEscapeUtils.escapeXml(param.getDataType()) + "\" src=\""							
						+ StringEscapeUtils.escapeXml(param.getSource()) + "\" target=\""
						+ StringEscapeUtils.escapeXml(param.getTarget()) + "\" sms-name=\""
						+ StringEscapeUtils.escapeXml(param.getSmsName()) + "\"/>");
			}					
			sb.append("</header>");
		}
		for (Iterator itr = serviceOutput.getProperties().iterator(); itr.hasNext();) {
			Property property = (Property) itr.next();
			sb.append("<param name=\"" 
					+ StringEscapeUtils.escapeXml(property.getName()) + "\" datatype=\"" 
					+ StringEscapeUtils.escapeXml(property.getDatatype()) + "\" src=\""
					+ StringEscapeUtils.escapeXml(property.getSource()) + "\" target=\"" 
					+ StringEscapeUtils.escapeXml(property.getTarget()) + "\"/>");
		}
		for (Iterator itr = serviceOutput.getDatasets().iterator(); itr.hasNext();) {
			Dataset dataset = (Dataset) itr.next();
			// Only each dataset's id, src and direct params are written. Its criteria and any
			// nested datasets do not appear in this string.
			sb.append("<dataset id=\"" + dataset.getId() + "\" src=\"" + dataset.getSource() + "\">");
			for (Iterator itr1 = dataset.getParams().iterator(); itr1.hasNext();) {
				Param param = (Param) itr1.next();
				sb.append("<param name=" + "\"" 
						+ StringEscapeUtils.escapeXml(param.getName()) + "\" datatype=\""
						+ StringEscapeUtils.escapeXml(param.getDataType()) + "\" src=\""
						+ StringEscapeUtils.escapeXml(param.getSource()) + "\" target=\""
						+ StringEscapeUtils.escapeXml(param.getTarget()) + "\" sms-name=\""
						+ StringEscapeUtils.escapeXml(param.getSmsName()) + "\"/>");
			}
			sb.append("</dataset>");
		}
		//Typed Params in Service output
		for (Iterator itr = serviceOutput.getTypedParams().iterator(); itr.hasNext();) {
			// Each typed-params entry is cast to ServiceType, so any other element type in that
			// list throws ClassCastException. Each entry wraps its datasets, written the same way
			// as the plain output datasets.
			ServiceType serviceType = (ServiceType) itr.next();
			sb.append("<service-type name=\"" + serviceType.getName() + "\" order=\"" + serviceType.getOrder() + "\">");
			for (Iterator itr2 = serviceType.getDatasets().iterator(); itr2.hasNext();) {
				Dataset dataset = (Dataset) itr2.next();
				sb.append("<dataset id=\"" 
						+ StringEscapeUtils.escapeXml(dataset.getId()) + "\" src=\""
						+ StringEscapeUtils.escapeXml(dataset.getSource()) + "\">");
				for (Iterator itr1 = dataset.getParams().iterator(); itr1.hasNext();) {
					Param param = (Param) itr1.next();
					sb.append("<param name=" + "\""
							+ StringEscapeUtils.escapeXml(param.getName()) + "\" datatype=\""
							+ StringEscapeUtils.escapeXml(param.getDataType()) + "\" src=\"" 
							+ StringEscapeUtils.escapeXml(param.getSource()) + "\" target=\"" 
							+ StringEscapeUtils.escapeXml(param.getTarget()) + "\" sms-name=\"" 
							+ StringEscapeUtils.escapeXml(param.getSmsName()) + "\"/>");
				}
				sb.append("</dataset>");
			}
			// Closing tags are appended innermost first (dataset, then service-type) so nesting
			// stays balanced for any number of entries, including none.
			sb.append("</service-type>");
		}
		sb.append("</service-output>");
		// The result has no XML declaration, only the service element.
		sb.append("</service>");
		return sb.toString();
	}
	
}
