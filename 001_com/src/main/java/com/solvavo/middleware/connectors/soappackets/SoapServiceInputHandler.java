/*
 * Prepares SOAP requests on top of the generic service input handler. Template parameter values
 * are XML-encoded only when the encode flag is set. getHeaders adds a default Accept header and
 * the SOAP action to the inherited headers. The action comes from the soapAction config entry and
 * is always quoted. The soap-version entry decides whether the action travels in the Content-Type
 * (version 1.2) or in a SOAPAction header (any other value, or none).
 */
package com.solvavo.middleware.connectors.soappackets;

import com.solvavo.middleware.connectors.ConnectorUtils;
import com.solvavo.middleware.connectors.io.ServiceInputHandler;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Soap Input Handler (fills template params and sets the SOAP request headers)
 *
 * 
 */
public class SoapServiceInputHandler extends ServiceInputHandler {
    private static final Logger LOGGER = Logger.getLogger(SoapServiceInputHandler.class);


    @Override
    protected String fillMessageForString(String tvalue, String key, String value, Map configMap, boolean encode, boolean escape) {
        // Encode the string before adding into message only if encoding property is set.
        LOGGER.debug("Template Param Encoding:" + encode + " for Param(" + key + ")");
        // The result depends only on value and the encode flag; the template text, config map and
        // escape flag do not change it.
        if(encode) {
            LOGGER.debug("XML Encoding the value of Template Param(" + key + ")");
            return ConnectorUtils.forXML(value);
        } else {
            LOGGER.debug("Not encoding the value of Template Param(" + key + ")");
            return value;
        }
    }

    @Override
    public Map<String, String> getHeaders(DataControllerRequest request, Map configMap,
            Service service) throws ConnectorException {

        Map<String,String> headers = super.getHeaders(request, configMap,service);

        // Add default Accepts header
        if(!MiddlewareUtils.isHeadersPassThrough(service) &&
                 !headers.containsKey("Accept")) {
            // Added only when headers are not passed through for this service and the parent
            // supplied no Accept header, so an existing Accept is never replaced.
            headers.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        }
        String soapAction = (String) configMap.get("soapAction");
        soapAction = getSoapAction(soapAction);

        String soapVersion = (String) configMap.get("soap-version");
        LOGGER.debug("SOAP Version ********************* " + soapVersion);
        // For 1.2 the Content-Type is overwritten; e.g. soapAction urn:Op with responseEncoding
        // UTF-8 gives application/soap+xml;charset=UTF-8;action="urn:Op".
        if (soapVersion != null && soapVersion.equals("1.2")) {

            String resEncoding = (String)configMap.get("responseEncoding");
            String respContentType = "application/soap+xml" + ";charset="+resEncoding + ";action="+soapAction;

            headers.put("Content-Type", respContentType);

        }
        else{
              headers.put("SOAPAction", soapAction);

        }

        return headers;
    }

    private String getSoapAction(String soapAction) {

        // A null or empty action becomes a pair of double quotes, a value already starting with a
        // quote is returned unchanged, and anything else is wrapped in quotes.
        if(StringUtils.isEmpty(soapAction)){
            return "\"" + "\"";
        }

        if(soapAction != null && !soapAction.startsWith("\"")) {
          soapAction = "\""+soapAction+"\"";
        }

        return soapAction;
    }

    @Override
    public String encodeParam(String param) {
        return ConnectorUtils.forXML(param);
    }	
}
