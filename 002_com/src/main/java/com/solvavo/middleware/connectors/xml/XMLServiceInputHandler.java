/*
 * Adapts the base service input handler to XML back ends by XML-escaping template parameter
 * values, defaulting an Accept header and supplying XML escaping as the encode function. A
 * parameter is escaped with ConnectorUtils.forXML only when its template value has no "=" ahead of
 * its first "<" and the content type is not form-urlencoded; otherwise the base handler's result
 * is returned.
 */
package com.solvavo.middleware.connectors.xml;

import com.solvavo.middleware.connectors.ConnectorUtils;
import com.solvavo.middleware.connectors.io.ServiceInputHandler;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.Map;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class XMLServiceInputHandler extends ServiceInputHandler
{

	private static final Logger LOGGER = LogManager.getLogger(XMLServiceInputHandler.class);

	@Override
	protected String fillMessageForString(String tvalue, String key, String value, Map<String, Object> configMap,
			boolean encode, boolean escape)
	{
		LOGGER.debug("XML Encoding the value of Template Param({})", key);
		boolean encodingrequired = true;
		if (tvalue != null) {
			int eqIdx = tvalue.indexOf("=");
			int lsIdx = tvalue.indexOf("<");
			// An "=" before any "<" skips encoding: "a=<b>" gives eqIdx 1 and lsIdx 2, so no
			// encoding, while "<x a=1/>" gives lsIdx 0, so encoding stays on. A null tvalue also
			// keeps encoding on.
			if (eqIdx != -1 && (eqIdx < lsIdx || lsIdx == -1)) {
				encodingrequired = false;
			}
		}

		if (encodingrequired) {
			// "text/xml" is passed as the fallback content type.
			String contentType = MiddlewareUtils.getContentType(configMap, "text/xml");
			if (contentType.contains("application/x-www-form-urlencoded")) {
				// For form-urlencoded content the base handler's result is returned.
				return super.fillMessageForString(tvalue, key, value, configMap, encode, escape);
			}
			return ConnectorUtils.forXML(value);
		}
		return super.fillMessageForString(tvalue, key, value, configMap, encode, escape);
	}


	@Override
	public Map<String, String> getHeaders(DataControllerRequest request, Map<String, Object> configMap, Service service)
			throws ConnectorException
	{
		Map<String, String> xmlHeaderMap = super.getHeaders(request, configMap, service);

		if (!MiddlewareUtils.isHeadersPassThrough(service)) {
			// An Accept header that is already present is kept unchanged.
			if (!xmlHeaderMap.containsKey("Accept")) {
				xmlHeaderMap.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			}
		}

		return xmlHeaderMap;
	}


	@Override
	public Function<String, String> getEncodeFunction()
	{
		// This is the same escaping that fillMessageForString applies.
		return ConnectorUtils::forXML;
	}


}
