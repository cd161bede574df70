/*
 * Entry point for post processing a service result: when custom code is enabled, it wraps the
 * JavaScript, Java and rules post processors in a new composite and runs it.
 */
package com.solvavo.middleware.connectors.postprocessor;

import com.wellato.adapter.event.DataAdapterEventNotifier;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.cloud.CloudUtils;
import com.solvavo.middleware.connectors.prepostprocessor.PrePostProcessor;
import com.solvavo.middleware.connectors.prepostprocessor.PrePostProcessorInfo;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.registry.vo.Service;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class PostProcessUtils {

    private PostProcessUtils() {
    }

    /**
     * Built once and shared by every call, in the order JavaScript, Java, rules; Arrays.asList
     * gives a fixed-size list.
     */
    private static final List<PrePostProcessor<Result>> postProcessors = Arrays.asList(
            new JavaScriptPostProcessor(),
            new JavaPostProcessor(),
            new RulesPostProcessor());

    public static Result execute(Service service, Map<String, Object> config, Map<String, Object> inputMap,
            Result result, DataControllerRequest request, DataControllerResponse response, AppVersion appVersion,
            DataAdapterEventNotifier eventNotifier)
            throws ConnectorException {
        // With custom code disabled, the original result is returned as is, no processor runs and
        // no event is sent.
        if (!CloudUtils.isCustomCodeEnabled()) {
            return result;
        }
        // The incoming result serves both as the composite's default value and as its input.
        return new CompositePostProcessor(PrePostProcessorInfo.COMPOSITE_POST_PROCESSOR, postProcessors, result,
                eventNotifier).execute(service, config, inputMap, request, response, result, appVersion);
    }

}
