/*
 * Builds the input for a Java service as a map of values keyed by parameter name, without building
 * a backend message and without encoding anything. getInputMap makes one pass over the service's
 * input params through populateValues. populateValues takes each value from the request, the
 * session or the identity according to the param's source, and stops on any other source. Session
 * values are stored as they are, including null.
 */
package com.solvavo.middleware.connectors.io;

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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JavaInputHandler extends ServiceInputHandler {

    private static final Logger LOGGER = LogManager.getLogger(JavaInputHandler.class);

    @Override
    public String getMessage(DataControllerRequest request, Map<String, Object> inputMap, Map<String, Object> configMap,
            Service service) throws ConnectorException {
        // No message body is produced, so callers always get null.
        return null;
    }

    @Override
    public Map<String, Object> getInputMap(DataControllerRequest request, Map<String, Object> configMap,
            Service service, String endpointURL) throws ConnectorException {
        // A new map is made on each call, so values never carry over between requests.
        Map<String, Object> inputParams = new HashMap<>();
        populateValues(request, service.getServiceInput().getParams(), inputParams, endpointURL, service);
        return inputParams;
    }

    @Override
    protected void populateValues(DataControllerRequest request, List<Param> params, Map<String, Object> inputParams,
            String endPointUrl, Service service) throws ConnectorException {
        // Read only to name the service in the error raised for an unsupported source.
        String serviceId = request.getParameter("serviceID");
        // A null param list produces an empty map instead of failing.
        if (params != null) {
            for (Param param : params) {
                String source = param.getSource();
                String paramName = param.getName();
                LOGGER.debug("Param Source : {} Name: {}", source, paramName);
                if (isBlankOrRequestSource(source)) {
                    // encodeValue is passed as false for every source here, so values reach the
                    // map unencoded whatever the param's encode setting says.
                    addFromRequest(request, param, paramName, param.getDataType(), false, endPointUrl, inputParams);
                } else if ("session".equals(source)) {
                    addFromSession(request, param, paramName, false, endPointUrl, service, inputParams);
                } else if ("identity".equals(source)) {
                    super.addFromIdentity(request, param, paramName, false, endPointUrl, inputParams);
                } else {
                    // Any source not accepted by isBlankOrRequestSource, and not session or
                    // identity, aborts the whole call. This includes constant.
                    throw new ConnectorException("Java Connector", Opstatus.CONNECTOR_INVALID_SOURCE_PARAM,
                            new Object[] { paramName + " for service " + serviceId });
                }
            }
        }

    }

    /**
     * Unlike the parent, this ignores dataType and encoding. The request parameter, passed with
     * the param through getDefaultValueFromParamIfGivenValueIsNull, is stored as a String.
     */
    @Override
    protected void addFromRequest(DataControllerRequest request, Param param, String paramName, String dataType,
            boolean encodeValue, String endPointUrl, Map<String, Object> inputMap) {
        // Get the default constant value from param if present
        String paramValue = getDefaultValueFromParamIfGivenValueIsNull(param,
                request.getParameter(paramName));
        MaskUtils.logDebugWithMasking("ParamValue :", paramName, paramValue);
        inputMap.put(paramName, paramValue);

    }

    @Override
    protected void addFromSession(DataControllerRequest request, Param param, String paramName, boolean encodeValue,
            String endPointUrl, Service service, Map<String, Object> inputMap) throws ConnectorException {
        // Passing false asks for an existing session only, and a missing session throws
        // CONNECTOR_SESSION_NOT_EXIST.
        Session session = request.getSession(false);
        String serviceId = request.getParameter("serviceID");
        if (session == null) {
            throw new ConnectorException(service.getServiceType(), Opstatus.CONNECTOR_SESSION_NOT_EXIST,
                    new Object[] { serviceId });
        }
        // A missing attribute is stored as null rather than rejected, unlike the parent's
        // addFromSession.
        Object paramValue = session.getAttribute(paramName);
        MaskUtils.logDebugWithMasking("ParamValue :", paramName, String.valueOf(paramValue));
        inputMap.put(paramName, paramValue);
    }
}
