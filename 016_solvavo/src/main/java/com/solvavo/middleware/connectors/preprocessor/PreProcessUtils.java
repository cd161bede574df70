/*
 * Static entry point that runs the composite pre-processor chain for one service call and returns
 * whether the service should still run. A new CompositePreProcessor is built on every call with
 * the caller's event notifier. A false outcome is logged at info level before being returned.
 */
package com.solvavo.middleware.connectors.preprocessor;

import com.wellato.adapter.event.DataAdapterEventNotifier;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.registry.vo.Service;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class PreProcessUtils {
    private static final Logger LOGGER = LogManager.getLogger(PreProcessUtils.class);

    private PreProcessUtils() {
        // Suppress default constructor
    }

    public static boolean execute(Service service, Map<String, Object> config, Map<String, Object> inputMap,
            DataControllerRequest request, DataControllerResponse response, Result result, AppVersion appVersion,
            DataAdapterEventNotifier eventNotifier) throws ConnectorException {
        // A fresh composite per call ties the output event to this call's notifier; the processor
        // list itself is static and shared.
        boolean continueExecution = new CompositePreProcessor(eventNotifier).execute(service, config, inputMap, request,
                response, result, appVersion);
        // Only the stop case is logged, so a normal run adds nothing to the log.
        if (!continueExecution) {
            LOGGER.info("Pre-processor asked not to execute service further.");
        }
        return continueExecution;
    }
}
