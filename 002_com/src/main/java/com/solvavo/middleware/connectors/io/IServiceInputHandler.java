package com.solvavo.middleware.connectors.io;

import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.EncodeUtils;

import java.util.Map;
import java.util.function.Function;

/**
 * Interface for Input handler interfaces based on the type of service. If a
 * specific service is to be processed, a new interface needs to be added.
 *
 *
 */
public interface IServiceInputHandler {

    /**
     * The message to be transmitted to backend.
     *
     * @param request
     *            Data control request object
     * @param inputMap
     *            Contains input parameters prepared after processing of service
     *            input.
     * @param service
     *            Service being executed
     *
     * @throws ConnectorException
     *             thrown by an invalid message
     */
    String getMessage(DataControllerRequest request, Map<String, Object> inputMap, Map<String, Object> configMap,
            Service service) throws ConnectorException;

    /**
     * Headers to be used while transmitting data to backend.
     * 
     * @param request
     *            Data control request object
     * @param configMap
     *            Contains configuration values for the service call.
     * @param service
     *            Service being executed
     *
     * @throws ConnectorException
     *             thrown by an invalid headers
     */
    Map<String, String> getHeaders(DataControllerRequest request, Map<String, Object> configMap, Service service)
            throws ConnectorException;

    /**
     * Prepare the inputMap based on the service inputs.
     *
     * @param request
     *            Data control request object
     * @param service
     *            Service being executed
     * @param endpointURL
     *            Service Endpoint
     *
     * @return Map of prepared input parameter
     * @throws ConnectorException
     *             thrown by an invalid input param
     */
    Map<String, Object> getInputMap(DataControllerRequest request, Map<String, Object> configMap, Service service,
            String endpointURL) throws ConnectorException;

    /**
     * Get the encode function to use
     *
     * @return Encode function
     */
    default Function<String, String> getEncodeFunction() {
        // URL-encodes values by default; handlers may override this to change how endpoint
        // placeholders are encoded.
        return EncodeUtils::encode;
    }

}
