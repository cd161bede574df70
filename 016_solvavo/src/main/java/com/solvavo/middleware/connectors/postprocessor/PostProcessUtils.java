package com.solvavo.middleware.connectors.postprocessor;

import com.wellato.adapter.event.DataAdapterEventNotifier;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.registry.vo.Service;

import java.util.Map;

/**
 * Static entry point for running the configured post processors on a service result.
 */
public final class PostProcessUtils {
    /**
     * Executes post processor, if applicable.
     *
     * @param service        service
     * @param config         service config
     * @param inputArguments input arguments
     * @param result         result
     * @param request        request
     * @param response       response
     * @param appVersion     app version of the service
     * @param eventNotifier  data adapter event notifier
     * @return response from post processor, null if no processors are configured
     * @throws ConnectorException if any unknown exception happens
     */
    public static Result execute(Service service, Map<String, Object> config, Map<String, Object> inputArguments,
                                 Result result, DataControllerRequest request, DataControllerResponse response,
                                 AppVersion appVersion, final DataAdapterEventNotifier eventNotifier)
            throws ConnectorException {

        // The result serves both as the default value and as the input the processors work on, so
        // with no applicable processor the caller gets back this result or null, depending on the
        // composite.
        return new CompositePostProcessor(result, eventNotifier).execute(service, config, inputArguments,
                request, response, result, appVersion);
    }


    private PostProcessUtils() {
    }
}
