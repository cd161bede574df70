/*
 * Adapts generic service input handling to SOAP. Template parameter values are XML-escaped when
 * encoding is requested. Outgoing headers get a default Accept value plus the SOAP action in the
 * form each protocol version expects. getHeaders starts from the parent's header map and only adds
 * to it, so an existing Accept is kept, but Content-Type or SOAPAction is overwritten.
 * getSoapAction puts the action in quotes before either header is built.
 */
package com.solvavo.middleware.connectors.soappackets;

import com.solvavo.middleware.connectors.ConnectorUtils;
import com.solvavo.middleware.connectors.io.ServiceInputHandler;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.Map;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SoapServiceInputHandler extends ServiceInputHandler {
    
    private static final Logger LOGGER = LogManager.getLogger(SoapServiceInputHandler.class);

    @Override
    protected String fillMessageForString(String tvalue, String key, String value, Map<String, Object> configMap, boolean encode, boolean escape) {
	LOGGER.debug("Template Param Encoding:{} for Param({})", encode, key);
	// When encode is false the raw value is returned unchanged; tvalue, configMap and escape are
	// not consulted here.
	if (encode) {
	    LOGGER.debug("XML Encoding the value of Template Param({})", key);
	    return ConnectorUtils.forXML(value);
	}
	LOGGER.debug("Not encoding the value of Template Param({})", key);
	return value;
    }

    @Override
    public Map<String, String> getHeaders(DataControllerRequest request, Map<String, Object> configMap, Service service) throws ConnectorException {
	Map<String, String> headers = super.getHeaders(request, configMap, service);
	// Accept is defaulted only when headers are not passed through and none is present already.
	if (!MiddlewareUtils.isHeadersPassThrough(service) && !headers.containsKey("Accept")) {
	    headers.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
	}
	
	String soapAction = (String) configMap.get("soapAction");
	soapAction = getSoapAction(soapAction);
	String soapVersion = (String) configMap.get("soap-version");
	LOGGER.debug("SOAP Version ********************* {}",soapVersion);
	// Only the exact string "1.2" selects the 1.2 form; null or any other value, such as "1.1",
	// falls to the SOAPAction header.
	if(null != soapVersion && soapVersion.equals("1.2")){
		//SET CONTENT-TYPE and ACTION HEADER FOR 1.2
		String resEncoding = (String) configMap.get("responseEncoding");
		// Example: responseEncoding "UTF-8" and action "urn:Get" give
		// application/soap+xml;charset=UTF-8;action="urn:Get".
		String respContentType = "application/soap+xml;charset="+resEncoding+";action="+soapAction;
		headers.put("Content-Type", respContentType);
	}else{
		//SET SOAPACTION HEADER FOR 1.1
		headers.put("SOAPAction", soapAction);
	}
	
	return headers;
    }

    private String getSoapAction(String soapAction) {
	// Null or empty yields a pair of quote characters, an empty quoted action.
	if (StringUtils.isEmpty(soapAction)) {
	    return "\"\"";
	}
	// Only the first character is checked: urn:Get becomes "urn:Get", while a value already
	// starting with a quote is returned as is.
	if (soapAction != null && !soapAction.startsWith("\"")) {
	    soapAction = "\"" + soapAction + "\"";
	}
	return soapAction;
    }
    
    @Override
    public Function<String, String> getEncodeFunction() {
	// Same escaping that fillMessageForString applies when encode is true.
	return ConnectorUtils::forXML;
    }
}
