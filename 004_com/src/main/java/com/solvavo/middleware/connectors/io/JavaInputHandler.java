/*
 * Prepares inputs for a Java-type service. getMessage returns null, and getInputMap collects each
 * configured service param into a name-to-value map. Values are taken from request parameters, the
 * session, or the identity lookup in ServiceInputHandler. Any other source, including constant and
 * expression, fails with CONNECTOR_INVALID_SOURCE_PARAM.
 */
package com.solvavo.middleware.connectors.io;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.registry.vo.Param;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.utilities.MaskUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JavaInputHandler extends ServiceInputHandler {

    private static final Logger LOGGER = Logger.getLogger(JavaInputHandler.class);

    @Override
    public String getMessage(DataControllerRequest request, Map<String, Object> inputMap, Map<String, Object> configMap, Service service) throws ConnectorException {
        return null;
    }

    @Override
    public Map<String, Object> getInputMap(DataControllerRequest request, Map<String, Object> configMap, Service service, String endpointURL) throws ConnectorException {

        Map<String, Object> inputParams = new HashMap<>();

        // Only the configured params end up in the fresh map; other request parameters are not
        // carried over.
        populateValues(request, service.getServiceInput().getParams(), inputParams, endpointURL,service);

        return inputParams;
    }

    @Override
    protected void populateValues(DataControllerRequest request, List<Param> params, Map<String, Object> inputParams, String endPointUrl,Service service)
            throws ConnectorException {

        // Read only to label the error for an unsupported source.
        String serviceId = request.getParameter("serviceID");

        if (params != null) {
            // Params are handled in list order and keyed by name, so a repeated name keeps the
            // last value. A throw discards the partly filled map, since getInputMap never returns
            // it.
            for (Param param : params) {
                String source = param.getSource();
                String paramName = param.getName();
                LOGGER.D().debugLog(Logger.T, "Param Source : {} Name: {}", source, paramName);

                if (isBlankOrRequestSource(source)) {

                    addFromRequest(request, param, paramName, param.getDataType(), false, endPointUrl, inputParams);

                } else if (SESSION_CONST.equals(source)) {

                    addFromSession(request, param, paramName, false, endPointUrl,service ,inputParams);

                } else if (IDENTITY_CONST.equals(source)) {

                    // Fetch identity params for the Java connector
                    super.addFromIdentity(request, param, paramName, false, endPointUrl, inputParams);

                }  else{
                    throw new ConnectorException("Java Connector", Opstatus.CONNECTOR_INVALID_SOURCE_PARAM, new Object [] {paramName+" for service "+serviceId});
                }
            }
        }
    }

    /**
     * Values come only from request parameters, not headers. When absent, the param's non-blank
     * default is used; otherwise null is stored.
     */
    @Override
    protected void addFromRequest(DataControllerRequest request, Param param, String paramName, String dataType, boolean encodeValue, String endPointUrl, Map<String, Object> inputMap) {

        String paramValue = getDefaultValueFromParamIfGivenValueIsNull(param, request.getParameter(paramName));

        MaskUtils.logDebugWithMasking(PARAMVALUE, paramName, paramValue);

        // Add to inputMap
        inputMap.put(paramName, paramValue);
    }

    /**
     * Unlike the header path in the base class, a missing attribute is not an error: the attribute
     * object, possibly null, is stored without a String cast. getSession(false) returning null
     * fails with the service type as the exception prefix.
     */
    @Override
    protected void addFromSession(DataControllerRequest request, Param param, String paramName, boolean encodeValue, String endPointUrl,Service service, Map<String, Object> inputMap)
            throws ConnectorException {
        Session session = request.getSession(false);

        if (session == null) {
            // Fail here if session is not present OR throw error
            String serviceId = request.getParameter("serviceID");
            throw new ConnectorException(service.getServiceType(), Opstatus.CONNECTOR_SESSION_NOT_EXIST, new Object [] {serviceId});
        }

        Object paramValue = session.getAttribute(paramName);

        // String.valueOf logs a missing attribute as 'null'.
        MaskUtils.logDebugWithMasking(PARAMVALUE, paramName, String.valueOf(paramValue));

        // Add to inputMap
        inputMap.put(paramName, paramValue);
    }
}
