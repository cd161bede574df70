/*
 * Adapts the shared service input handling to JSON. Each substituted value is optionally
 * JSON-escaped and then optionally encoded, and outgoing headers get a JSON Accept default and a
 * content-type.
 */
package com.solvavo.middleware.connectors.json;

import com.solvavo.middleware.connectors.io.ServiceInputHandler;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.EncodeUtils;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class JSONInputHandler extends ServiceInputHandler {

    private static final Logger LOGGER = Logger
            .getLogger(JSONInputHandler.class);

    @Override
    protected String fillMessageForString(String tvalue, String key, String value, Map configMap, boolean encode, boolean escape) {
        LOGGER.debug("encode value for fillMessage String " +encode);
        // Escaping runs before encoding, so the encoder sees the already escaped text.
        if(escape)
            value=escapeJSON(value);

        if (encode)
            value= EncodeUtils.encode(value);

        return value;
    }

    private String escapeJSON(String value) {
        if (value == null) return value;
        // JSONObject.quote wraps the escaped text in double quotes. Cutting the first and last
        // characters keeps only the escaped content, e.g. a"b becomes a\"b.
        String quotedString = JSONObject.quote(value);
        return quotedString.substring(1, quotedString.length() - 1);
    }

    @Override
    public Map<String, String> getHeaders(DataControllerRequest request, Map configMap, Service service)
            throws ConnectorException {
        Map<String, String> map = super.getHeaders(request, configMap, service);
		// Accept is added only when headers are not passed through and the caller has not already
		// set one.
		if (!MiddlewareUtils.isHeadersPassThrough(service) && !map.containsKey("Accept")) {
			map.put("Accept", "application/json");
		}
        // content-type is always written, using MiddlewareUtils' choice with application/json as
        // the default.
        String contentType = MiddlewareUtils.getContentType(map, "application/json");
        LOGGER.debug("JSON Content type " + contentType);
        map.put("content-type", contentType);
        return map;
    }

}
