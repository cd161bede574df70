/*
 * XML-encodes values substituted into request templates and adds a default Accept header to
 * outgoing requests. fillMessageForString looks at the template value's shape and the configured
 * content type, and hands off to the inherited handler unless plain XML encoding applies;
 * getHeaders extends the inherited header map.
 */
package com.solvavo.middleware.connectors.xml;

import com.solvavo.middleware.connectors.ConnectorUtils;
import com.solvavo.middleware.connectors.io.ServiceInputHandler;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.Map;

import org.apache.log4j.Logger;

public class XMLServiceInputHandler extends ServiceInputHandler {
    private static final Logger logger = Logger.getLogger(XMLServiceInputHandler.class);
    /**
     * Read once when the class loads, so later changes to the log level do not switch this debug
     * output on or off.
     */
    private static final boolean isDebug = logger.isDebugEnabled();

    /**
     * Returns the base handler's value for form-encoded content or a name=value template, else the
     * XML-encoded value.
     */
    protected String fillMessageForString(String tvalue, String key, String value, Map configMap,
            boolean encode, boolean escape) {
        if (isDebug) {
            logger.debug("XML Encoding the value of Template Param(" + key + ")");
        }

        boolean encodingrequired = true;

        // A '=' before any '<' means the template value is in name=value form
        if (tvalue != null) {
            int eqIdx = tvalue.indexOf("=");
            int lsIdx = tvalue.indexOf("<");
            // For "a=<b>", eqIdx 1 and lsIdx 2 mean name=value with no encoding; for "<x a='1'>",
            // eqIdx 5 comes after lsIdx 0, so the value is encoded.
            if (eqIdx != -1 && (eqIdx < lsIdx || lsIdx == -1)) {
                encodingrequired = false;
            }

        }

        if (encodingrequired) {
            // "text/xml" is passed as the fallback content type.
            String contentType = MiddlewareUtils.getContentType(configMap, "text/xml");

            // Form-encoded content is filled by the base handler.
            if (contentType.contains("application/x-www-form-urlencoded")) {
                return super.fillMessageForString(tvalue, key, value, configMap, encode, escape);
            }

            return ConnectorUtils.forXML(value);
        }

        return super.fillMessageForString(tvalue, key, value, configMap, encode, escape);
    }
    
	public Map<String, String> getHeaders(DataControllerRequest request, Map configMap, Service service)
			throws ConnectorException {
		Map<String, String> headers = super.getHeaders(request, configMap, service);
		// A default is set only when the inherited headers lack "Accept", so an existing value is
		// kept.
		if (!headers.containsKey("Accept")) {
			headers.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		}
		return headers;
	}
}
