/*
 * Prepares outgoing request content for JSON services on top of ServiceInputHandler. Substituted
 * values are JSON-escaped and then optionally encoded, and default Accept and Content-Type headers
 * are added. Parameter values for requests whose is_sdo attribute is true are also escaped.
 */
package com.solvavo.middleware.connectors.json;

import com.solvavo.middleware.connectors.io.ServiceInputHandler;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.EncodeUtils;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class JSONInputHandler extends ServiceInputHandler {

    /*
      * Create a logger instance
      */
     private static final Logger LOGGER = LogManager.getLogger(JSONInputHandler.class);

     /**
      * Escaping runs before encoding, so the encoder sees the escaped text; for example a"b
      * becomes a\"b and only then is encoded.
      */
     @Override
     protected String fillMessageForString(String tvalue, String key, String value,
                                           Map<String, Object> configMap, boolean encode, boolean escape) {

         LOGGER.debug("encode value for fillMessage String {}", encode);
         if (escape) {
             value = escapeJSON(value);
         }
         if (encode) {
             value = EncodeUtils.encode(value);
         }
         return value;
     }

     private String escapeJSON(String value) {
         if (value == null) {
             return value;
         }
         // JSONObject.quote returns the escaped value wrapped in double quotes; the substring
         // strips those outer quotes, e.g. say "hi" quotes to "say \"hi\"" and comes back as say
         // \"hi\".
         String quotedString = JSONObject.quote(value);
         return quotedString.substring(1, quotedString.length() - 1);
     }
     /* This method overrides getHeaders of ServiceInputHandler class and if there is no Accept header then this adds
     	Accept: application/json
     	*/
     @Override
     public Map<String, String> getHeaders(DataControllerRequest request, Map<String, Object> configMap,
                                           Service service) throws ConnectorException {
         Map<String, String> map = super.getHeaders(request, configMap, service);
         // The Accept default applies only when headers are not passed through, while the
         // Content-Type default below applies in both cases.
         if (!MiddlewareUtils.isHeadersPassThrough(service)) {
             if (!map.containsKey("Accept")) {
                 map.put("Accept", "application/json");
             }
         }
         String contentType = MiddlewareUtils.getContentType(map, null);
         LOGGER.debug("JSON Content type {}", contentType);
         // A missing or blank content type falls back to application/json.
         if (StringUtils.isBlank(contentType)) {
             map.put("Content-Type", "application/json");
         }
         return map;
     }

     // This method returns the Param value passed from SDO services as escaped json.
     @Override
     protected Object getParamValue(DataControllerRequest request, Object paramValue) {
    	 // All three conditions must hold: a non-null value, the is_escaspe_required_for_json
    	 // setting (true when unset), and an is_sdo attribute that is present and true.
    	 if (paramValue!=null && ConfigUtility.getBoolean("is_escaspe_required_for_json", true) && request.getAttribute("is_sdo")!=null && (Boolean) request.getAttribute("is_sdo")) {
       	return StringEscapeUtils.escapeJson((String)paramValue);
    	}    	
    	return paramValue;
     }
}
