/*
 * Adapts the generic service input handler to JSON payloads. String values placed into message
 * templates are optionally JSON-escaped and then encoded. Outgoing headers get JSON defaults for
 * Accept and Content-Type when none are set. Parameter values are JSON-escaped for SDO calls when
 * a config flag allows it, and a server property picks which accessor expression is used for
 * parameters inside a dataset.
 */
package com.solvavo.middleware.connectors.json;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.common.ServerProperties;
import com.solvavo.middleware.connectors.io.ServiceInputHandler;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.ConfigMapUtils;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.EncodeUtils;
import com.solvavo.middleware.utilities.ServiceUtils;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONObject;

public class JSONInputHandler extends ServiceInputHandler {

    private static final Logger LOGGER = Logger.getLogger(JSONInputHandler.class);

    @Override
    protected String fillMessageForString(String tvalue, String key, String value, Map<String, Object> configMap,
            boolean encode, boolean escape) {
        LOGGER.D().debugLog(Logger.T, "encode value for fillMessage String {}", encode);
        // Escaping runs before encoding, so the encoder works on the already-escaped text; when
        // both flags are false the value is returned unchanged.
        if (escape) {
            value = escapeJSON(value);
        }

        if (encode) {
            value = EncodeUtils.encode(value);
        }

        return value;
    }

    /**
     * Escapes the value as JSON string content, without the surrounding quotes.
     */
    private String escapeJSON(String value) {
        // A null value is returned as null rather than quoted.
        if (value == null) {
            return value;
        }

        // JSONObject.quote escapes quotes, backslashes and control characters and wraps the result
        // in double quotes; the substring drops those two quotes, so a"b becomes "a\"b" and then
        // a\"b.
        final String quotedString = JSONObject.quote(value);
        return quotedString.substring(1, quotedString.length() - 1);
    }

    @Override
    public Map<String, String> getHeaders(DataControllerRequest request, Map<String, Object> configMap, Service service)
            throws ConnectorException {
        Map<String, String> map = super.getHeaders(request, configMap, service);
        // Accept is added only when headers are not passed through and the map has no Accept
        // entry, so an existing value is kept.
        if (!ServiceUtils.isHeadersPassThrough(service) && !map.containsKey("Accept")) {
            map.put("Accept", "application/json");
        }
        // Unlike Accept, the Content-Type default applies even with header pass-through, whenever
        // the looked-up content type is blank.
        String contentType = ConfigMapUtils.getContentType(map, null);
        LOGGER.D().debugLog(Logger.T, "JSON Content type {}", contentType);
        if (StringUtils.isBlank(contentType)) {
            map.put("Content-Type", "application/json");
        }
        return map;
    }

    @Override
    protected Object getParamValue(DataControllerRequest request, Object paramValue) {
        boolean isSdo = false;
        // If the is_sdo attribute is present it must be a Boolean; if it is absent the call is
        // treated as non-SDO.
        if (request.getAttribute("is_sdo") != null) {
            isSdo = (Boolean) request.getAttribute("is_sdo");
        }

        /*
         * Escaping json param in case of SDO Call
         */
        if (paramValue != null && isSdo && ConfigUtility.getBoolean("is_escaspe_required_for_json", true)) {
            // For SDO calls the value must be a String here, and commons-text escapeJson escapes
            // quotes, backslashes, slashes and control characters.
            paramValue = StringEscapeUtils.escapeJson((String) paramValue);
        }

        return paramValue;
    }

    @Override
    protected String getValueForParamInsideDataset() {
        // Returns the text of an accessor call rather than a value, so callers choose between the
        // escaped and the raw getter.
        return ServerProperties.ENABLE_JSON_ENCODING_IN_DATASET.getFromConfig() ? "getEscapeXMLValue()"
                : "getValue()";
    }
}
