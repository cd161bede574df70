/*
 * Fills message templates for XML-based services. Values are XML-escaped with
 * ConnectorUtils.forXML, except when the template text looks like key=value pairs or the content
 * type is form-urlencoded; in those cases the base handler fills them. It also adds a default
 * Accept header and XML-escapes single parameters.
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

/**
 * XML Based Service InputHandler
 *
 * 
 */
public class XMLServiceInputHandler extends ServiceInputHandler {
    private static final Logger LOGGER = Logger.getLogger(XMLServiceInputHandler.class);
    @SuppressWarnings({ "rawtypes", "unused" })
    @Override
    protected String fillMessageForString(String tvalue, String key, String value, Map configMap, boolean encode, boolean escape) {
        // to Encode the string before adding into message
        LOGGER.debug("XML Encoding the value of Template Param(" + key + ")");

        boolean encodingrequired = true;
        if(tvalue != null) {
            int eqIdx = tvalue.indexOf("=");
            int lsIdx = tvalue.indexOf("<");
            // Encoding is skipped when an "=" comes before any "<". For "a=b", eqIdx is 1 and
            // lsIdx is -1, so the base handler fills it; for "<x a=1>", lsIdx 0 is below eqIdx 3,
            // so it is escaped.
            if(eqIdx != -1 && (eqIdx < lsIdx || lsIdx == -1)){
                encodingrequired = false;
            }
        }
        if(encodingrequired){
            // "text/xml" is passed as the fallback content type.
            String contentType = MiddlewareUtils.getContentType(configMap, "text/xml");
            if(contentType.contains("application/x-www-form-urlencoded")){
                // Form-encoded content is filled by the base handler.
                return super.fillMessageForString(tvalue, key, value, configMap, encode, escape);
            }
            return ConnectorUtils.forXML(value);
        }
        return super.fillMessageForString(tvalue, key, value, configMap, encode, escape);
    }

    @Override
    public Map<String, String> getHeaders(DataControllerRequest request, Map configMap,
            Service service) throws ConnectorException {

        // Base headers come first, so an Accept header that is already present, or passed through,
        // is kept.
        Map<String,String> headers = super.getHeaders(request, configMap,service);

        // Add default Accepts header
        if(!MiddlewareUtils.isHeadersPassThrough(service) &&
                 !headers.containsKey("Accept")) {
            headers.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        }

        return headers;
    }

    @Override
    public String encodeParam(String param) {
        // Parameters always get XML escaping here, whatever the content type.
        return ConnectorUtils.forXML(param);
    }	
}
