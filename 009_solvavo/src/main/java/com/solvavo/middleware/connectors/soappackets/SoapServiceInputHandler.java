/*
 * Adapts the generic service input handler to SOAP calls: template parameter values are
 * XML-encoded on request, and outgoing headers carry the SOAP action in the form the configured
 * SOAP version expects. getHeaders starts from the parent's header map, quotes the action taken
 * from the config map, then either folds it into Content-Type for version "1.2" or sends it as a
 * separate SOAPAction header.
 */
package com.solvavo.middleware.connectors.soappackets;

import com.solvavo.middleware.connectors.ConnectorUtils;
import com.solvavo.middleware.connectors.io.ServiceInputHandler;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.registry.vo.Service;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SoapServiceInputHandler extends ServiceInputHandler {

	private static final Logger logger = Logger.getLogger(SoapServiceInputHandler.class);
	/**
	 * Read once when the class loads, so later changes to the logger level do not switch debug
	 * output on or off here.
	 */
	private static final boolean isDebug = logger.isDebugEnabled();
	public static final String SA_SVC = "soapAction";
	public static final String SOAPACTION = "SOAPAction";
	public static final String RESP_ENCODING_TYPE= "responseEncoding";
	public static final String CONTENT_TYPE="Content-Type";
	
	@Override
	protected String fillMessageForString(String tvalue, String key,
			String value, boolean encode) {
		if(isDebug)logger.debug("Template Param Encoding:"+encode+" for Param("+key+")");
		// The encode flag alone picks between the encoded and the raw value.
		if(encode){
			if(isDebug)logger.debug("XML Encoding the value of Template Param("+key+")");
			return ConnectorUtils.forXML(value);
		}else{
			if(isDebug)logger.debug("Not encoding the value of Template Param("+key+")");
			return value;
		}
	}

	@Override
	public Map<String, String> getHeaders(DataControllerRequest request,
			Map configMap, Service service) throws ConnectorException {
		Map<String,String> headers =  super.getHeaders(request,configMap,service);
		
		String soapAction= (String) configMap.get(SA_SVC);
		String RESP_ENCODING_TYPE= SoapServiceInputHandler.RESP_ENCODING_TYPE;
		String CONTENT_TYPE = SoapServiceInputHandler.CONTENT_TYPE;
		// Quoting happens before either header form is built, so both versions send the same
		// quoted action.
		soapAction = getSoapAction(soapAction);
		String soapVersion = (String) configMap.get("soap-version");
		if(isDebug)logger.debug("SOAP Version ********************* "+soapVersion);
		if (soapVersion!=null && soapVersion.equals("1.2")){
			// SOAP 1.2 carries the action inside the Content-Type header
			String resEncoding = (String) configMap.get(RESP_ENCODING_TYPE);
			// With responseEncoding UTF-8 and action getOrder this yields
			// application/soap+xml;charset=UTF-8;action="getOrder".
			String respContentType = "application/soap+xml;charset="+resEncoding+";action="+soapAction;
			headers.put(CONTENT_TYPE,respContentType);
		}else{
			// A missing version or any value other than exactly "1.2" falls back to this header.
			headers.put(SOAPACTION,soapAction);
		}
			return headers;

	}

	private String getSoapAction(String soapAction) {
		// Null or empty gives a bare pair of quotes; getOrder becomes "getOrder", while a value
		// already starting with a quote is kept as is.
		if(StringUtils.isEmpty(soapAction))return "\"\"";
		else{
			if(soapAction!=null && !soapAction.startsWith("\""))soapAction = "\""+soapAction+"\"";
		return soapAction;
		}
	}
	
}
