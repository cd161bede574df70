/*
 * Adapts the shared service input handling to SOAP endpoints. Template values are XML-escaped
 * through ConnectorUtils.forXML when encoding is requested. The headers built by the parent class
 * get a default Accept header unless headers pass through, and they also get the SOAP action. The
 * action is read from the soapAction config entry and wrapped in double quotes. For soap-version
 * 1.2 the action goes into Content-Type, and for any other version it goes into a SOAPAction
 * header.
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

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SoapServiceInputHandler extends ServiceInputHandler
{

	private static final Logger LOGGER = LogManager.getLogger(SoapServiceInputHandler.class);

	@Override
	protected String fillMessageForString(String tvalue, String key, String value, Map<String, Object> configMap,
			boolean encode, boolean escape)
	{
		LOGGER.debug("Template Param Encoding:{} for Param({})", encode, key);
		// When encode is false the raw value is inserted as is; tvalue, configMap and escape are
		// not consulted in either branch.
		if (encode) {
			LOGGER.debug("XML Encoding the value of Template Param({})", key);
			return ConnectorUtils.forXML(value);
		}
		else {
			LOGGER.debug("Not encoding the value of Template Param({})", key);
			return value;
		}
	}


	@Override
	public Map<String, String> getHeaders(DataControllerRequest request, Map<String, Object> configMap, Service service)
			throws ConnectorException
	{
		Map<String, String> soapHeaderMap = super.getHeaders(request, configMap, service);

		if (!MiddlewareUtils.isHeadersPassThrough(service)) {
			// An Accept header already supplied by the parent call is kept, so the default is only
			// added when none is present.
			if (!soapHeaderMap.containsKey("Accept")) {
				soapHeaderMap.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			}
		}

		String soapAction = (String) configMap.get("soapAction");
		soapAction = getSoapAction(soapAction);

		String soapVersion = (String) configMap.get("soap-version");
		LOGGER.debug("SOAP Version ********************* {}", soapVersion);
		// SOAP 1.2 carries the action as a Content-Type parameter instead of a header; for
		// example, responseEncoding UTF-8 and action getQuote give
		// application/soap+xml;charset=UTF-8;action="getQuote".
		if (soapVersion != null && soapVersion.equals("1.2")) {
			String resEncoding = (String) configMap.get("responseEncoding");
			String respContentType = "application/soap+xml;charset=" + resEncoding + ";action=" + soapAction;
			soapHeaderMap.put("Content-Type", respContentType);
		}
		else {
			// Any Content-Type set by the parent is left untouched on this path; only the
			// SOAPAction header is added or replaced.
			soapHeaderMap.put("SOAPAction", soapAction);
		}

		return soapHeaderMap;
	}


	/**
	 * Normalises the action to a quoted string: null or empty becomes two quote characters, abc
	 * becomes "abc", and a value that already starts with a quote is returned unchanged.
	 */
	private String getSoapAction(String soapAction)
	{
		if (StringUtils.isEmpty(soapAction)) {
			soapAction = "\"\"";
		}
		else {
			if (soapAction != null) {
				if (!soapAction.startsWith("\"")) {
					soapAction = "\"" + soapAction + "\"";
				}
			}
		}

		return soapAction;
	}


	@Override
	public Function<String, String> getEncodeFunction()
	{
		// Same escaping that fillMessageForString applies when encode is true.
		return ConnectorUtils::forXML;
	}

}
