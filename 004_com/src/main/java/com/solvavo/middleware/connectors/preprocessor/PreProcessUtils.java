package com.solvavo.middleware.connectors.preprocessor;

import com.wellato.adapter.event.DataAdapterEventNotifier;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.registry.vo.Service;

import java.util.Map;

/**
 * This utility class provides access to PreProcessor executors
 */
public final class PreProcessUtils {

    private static final Logger LOGGER = Logger.getLogger(PreProcessUtils.class);

    /**
     * Executes the PreProcessors for the integration service
     *
     * @param service Integration Service to be executed
     * @param config configuration map
     * @param inputMap inputMap of the service
     * @param request request object
     * @param response response object
     * @param result result object
     * @param appVersion application version
     * @param eventNotifier event notifier
     * @return true to continue the execution and false to stop the execution
     * @throws ConnectorException exception occurred
     */
    public static boolean execute(Service service, Map<String, Object> config, Map<String, Object> inputMap,
        DataControllerRequest request, DataControllerResponse response, Result result, AppVersion appVersion,
        DataAdapterEventNotifier eventNotifier) throws ConnectorException {

        // A new composite is built on every call, so no processor state carries over from one
        // service invocation to the next.
        CompositePreProcessor processor = new CompositePreProcessor(eventNotifier);

        // The unboxing throws a NullPointerException if the composite returns null rather than a
        // Boolean.
        boolean yesToContinue =
            processor.execute(service, config, inputMap, request, response, result, appVersion).booleanValue();

        // Only the stop case is logged, because continuing is the normal path.
        if (!yesToContinue) {
            LOGGER.I().infoLog(Logger.T, "Pre-processor asked not to execute service further.");
        }

        return yesToContinue;
    }

    private PreProcessUtils() {
    }
}
