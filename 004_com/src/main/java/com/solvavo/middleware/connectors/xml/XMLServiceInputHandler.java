/*
 * Adapts the generic service input handler to XML. Template values are XML-escaped unless they
 * look like key=value pairs or the content type is form-encoded; those cases go to the superclass.
 * A browser-style Accept header is added when headers are not passed through, and
 * getEncodeFunction exposes the same escaping to callers that encode values themselves.
 */
package com.solvavo.middleware.connectors.xml;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.connectors.io.ServiceInputHandler;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.ConfigMapUtils;
import com.solvavo.middleware.utilities.ServiceUtils;
import com.solvavo.middleware.utilities.XmlUtils;

import java.util.Map;
import java.util.function.Function;

public  class XMLServiceInputHandler extends ServiceInputHandler {

	private static final Logger LOGGER = Logger.getLogger(XMLServiceInputHandler.class);

	@Override
	protected String fillMessageForString(String tvalue, String key, String value,
			Map<String, Object> configMap, boolean encode, boolean escape) {
		LOGGER.D().debugLog(Logger.T, "XML Encoding the value of Template Param({})",
				new Object[]{ key });
		boolean encodingrequired = true;
		
		// A template value with '=' before any '<' is treated as a key=value pair and needs no encoding
		if(tvalue!=null) {
			int eqIdx = tvalue.indexOf("=");
			int lsIdx = tvalue.indexOf("<");
			// For tvalue "a=b<c>", '=' at index 1 precedes '<' at index 3, so encoding is skipped;
			// for "<a x=1>", '<' comes first, so the value is escaped.
			if(eqIdx!=-1 && (eqIdx<lsIdx || lsIdx==-1)) {
				encodingrequired = false;
			}
		}
		if(encodingrequired) {
			String contentType = ConfigMapUtils.getContentType(configMap, "text/xml");
			if (contentType.contains("application/x-www-form-urlencoded")) {
				// Form-encoded content is filled by the superclass.
				return super.fillMessageForString(tvalue, key, value, configMap, encode, escape);
			}
			return XmlUtils.escapeXmlResponse(value);
		}
		return super.fillMessageForString(tvalue, key, value, configMap, encode, escape);
	}

	@Override
	public Map<String, String> getHeaders(DataControllerRequest request,
			Map<String, Object> configMap, Service service) throws ConnectorException {

		Map<String, String> headers = super.getHeaders(request, configMap, service);

		// A caller-supplied Accept header, or pass-through mode, leaves the superclass headers as
		// they are.
		if (!ServiceUtils.isHeadersPassThrough(service) && !headers.containsKey("Accept")) {
			headers.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		}

		return headers;
	}

	@Override
	public Function<String, String> getEncodeFunction() {
		// Same escaping as the XML branch of fillMessageForString.
		return XmlUtils::escapeXmlResponse;
	}
}
