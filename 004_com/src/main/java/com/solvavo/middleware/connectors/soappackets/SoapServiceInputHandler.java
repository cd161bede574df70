/*
 * Prepares SOAP calls by optionally XML-escaping template parameter values and by building the
 * outgoing HTTP headers. getHeaders starts from the parent handler's headers and adds a default
 * Accept header when headers are not passed through and none is set. It then adds the action
 * header that matches the configured SOAP version, with the action always in double quotes.
 */
package com.solvavo.middleware.connectors.soappackets;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.connectors.io.ServiceInputHandler;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.ServiceUtils;
import com.solvavo.middleware.utilities.XmlUtils;

import java.util.Map;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

/**
 * Handles Soap service executions at run time.
 */
public class SoapServiceInputHandler extends ServiceInputHandler {

    private static final Logger LOGGER = Logger.getLogger(SoapServiceInputHandler.class);

    @Override
    public Function<String,String> getEncodeFunction() {
        // Hands callers the same XML escaping that fillMessageForString applies when encoding is
        // requested.
        return XmlUtils::escapeXmlResponse;
    }

    @Override
    protected String fillMessageForString(String tvalue, String key, String value, Map<String,Object> configMap,
                                          boolean encode,
                                          boolean escape) {
        // Only the encode flag matters here; the template, config map and escape flag are ignored,
        // so an unencoded value is inserted exactly as given.
        if (encode) {
            LOGGER.D().debugLog(Logger.T,"XML Encoding the value of Template Param({})", key);
            return XmlUtils.escapeXmlResponse(value);
        }
        LOGGER.D().debugLog(Logger.T,"Not encoding the value of Template Param({})", key);
        return value;
    }

    @Override
    public Map<String,String> getHeaders(DataControllerRequest request, Map<String,Object> configMap,
                                         Service service) throws ConnectorException {
        Map<String,String> headers = super.getHeaders(request, configMap, service);
        // An Accept header already present is never overwritten, and in pass-through mode none is
        // added.
        if (!ServiceUtils.isHeadersPassThrough(service) && !headers.containsKey("Accept")) {
            headers.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        }
        // Runs after the Accept step, and Map.put replaces any Content-Type or SOAPAction header
        // the parent already set.
        addHeaders(configMap, headers);
        return headers;
    }

    /**
     * SOAP 1.2 carries the action in the Content-Type header, older versions use the SOAPAction header.
     */
    private void addHeaders(Map<String,Object> configMap, Map<String,String> headers) {
        String soapAction = getSoapAction((String)configMap.get("soapAction"));
        String soapVersion = (String)configMap.get("soap-version");
        LOGGER.D().debugLog(Logger.T,"SOAP Version {}", soapVersion);
        // Example: version "1.2", encoding UTF-8 and action urn:x give Content-Type
        // application/soap+xml;charset=UTF-8;action="urn:x". Any other version, including a
        // missing one, sends SOAPAction "urn:x" instead.
        if ("1.2".equals(soapVersion)) {
            String resEncoding = (String)configMap.get("responseEncoding");
            // A missing responseEncoding is written as the text null, because String.format
            // renders a null argument that way.
            String respContentType = String.format("application/soap+xml;charset=%s;action=%s", resEncoding, soapAction);
            headers.put("Content-Type", respContentType);

        } else {
            headers.put("SOAPAction", soapAction);
        }
    }

    /**
     * Returns the soap action wrapped in double quotes, or an empty quoted string if none is given.
     */
    private String getSoapAction(String soapAction) {
        if (StringUtils.isEmpty(soapAction)) {
            return "\"\"";
        }
        // Only the leading character is checked, so abc becomes "abc", while a value that already
        // starts with a quote is returned unchanged.
        if (!soapAction.startsWith("\"")) {
            soapAction = "\"" + soapAction + "\"";
        }
        return soapAction;
    }

}
