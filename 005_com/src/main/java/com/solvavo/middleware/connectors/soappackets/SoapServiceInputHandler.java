/*
 * Prepares outgoing SOAP requests by overriding two steps of the base input handler: filling
 * template parameters and building HTTP headers. Parameter values are XML-escaped only when the
 * encode flag is set. getHeaders starts from the base headers and adds a default Accept header
 * when none is present. It then wraps the configured soapAction in quotes and places it either in
 * a SOAP 1.2 content type or in a SOAPAction header, depending on the soap-version config entry.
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
	private static final boolean isDebug = logger.isDebugEnabled();

	/**
	 * The template value, config map and escape flag play no part; only encode decides whether the
	 * value is escaped.
	 */
	protected String fillMessageForString(String tvalue, String key, String value, Map configMap,
			boolean encode, boolean escape) {
		if (isDebug) {
			logger.debug("Template Param Encoding:" + encode + " for Param(" + key + ")");
		}

		if (encode) {
			if (isDebug) {
				logger.debug("XML Encoding the value of Template Param(" + key + ")");
			}

			return ConnectorUtils.forXML(value);
		}
		if (isDebug) {
			logger.debug("Not encoding the value of Template Param(" + key + ")");
		}

		return value;
	}
	
	public Map<String, String> getHeaders(DataControllerRequest request, Map configMap, Service service)
			throws ConnectorException {
		Map<String, String> headers = super.getHeaders(request, configMap, service);
		if (!headers.containsKey("Accept")) {
			headers.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		}
		String soapAction = (String) configMap.get("soapAction");
		soapAction = this.getSoapAction(soapAction);
		String soapVersion = (String) configMap.get("soap-version");
		if (isDebug)
			logger.debug("SOAP Version ********************* " + soapVersion);

		// SOAP 1.2 carries the action inside the content type instead of a SOAPAction header
		if (soapVersion != null && soapVersion.equals("1.2")) {
			String resEncoding = (String) configMap.get("responseEncoding");
			// For example, responseEncoding UTF-8 and action GetQuote give
			// application/soap+xml;charset=UTF-8;action="GetQuote". A missing encoding is
			// concatenated as charset=null.
			String respContentType = "application/soap+xml;charset=" + resEncoding + ";action=" + soapAction;
			headers.put("content-type", respContentType);
		} else {
			// Any soap-version other than exactly 1.2, including an absent one, ends up here.
			headers.put("SOAPAction", soapAction);
		}

		return headers;
	}
	
	/**
	 * Null or empty input becomes a bare pair of quotes. For example, urn:act becomes "urn:act",
	 * while a value that already starts with a quote is returned unchanged.
	 */
	private String getSoapAction(String soapAction) {
		if (StringUtils.isEmpty(soapAction)) {
			return "\"\"";
		}

		if (soapAction != null && !soapAction.startsWith("\"")) {
			soapAction = "\"" + soapAction + "\"";
		}

		return soapAction;
	}
}
