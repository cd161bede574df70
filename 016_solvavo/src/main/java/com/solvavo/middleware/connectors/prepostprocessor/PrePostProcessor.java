/*
 * Base for pre and post processors: each one is described by a PrePostProcessorInfo, looks up its
 * data in the service config under that info's key, and runs only when that entry is non-blank.
 * execute wraps the run in a metrics timer named from the same info and delegates to executeCore,
 * which subclasses override; the default returns null.
 */
package com.solvavo.middleware.connectors.prepostprocessor;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.metrics.MWMetricsTimer;
import com.solvavo.middleware.monitoring.MonitoringUtils;
import com.solvavo.middleware.registry.vo.Service;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class PrePostProcessor<T> {
    private static final Logger LOGGER = LogManager.getLogger(PrePostProcessor.class);

    private final PrePostProcessorInfo processorInfo;

    protected PrePostProcessor(PrePostProcessorInfo processorInfo) {
        this.processorInfo = processorInfo;
    }

    public PrePostProcessorInfo getProcessorInfo() {
        return processorInfo;
    }

    public String getName() {
        return processorInfo.getName();
    }

    /**
     * Executes the processor, if applicable.
     *
     * @param service        service
     * @param config         service config
     * @param inputArguments input arguments
     * @param request        request
     * @param response       response
     * @param result         result
     * @param appVersion     app version of the service
     * @return response from pre/post processor, null if no processors are configured
     * @throws ConnectorException if any unknown exception happens
     */
    public T execute(
            Service service, Map<String, Object> config, Map<String, Object> inputArguments,
            DataControllerRequest request, DataControllerResponse response, Result result, AppVersion appVersion)
            throws ConnectorException {

        // A missing key and a blank value both lead to null here, so execute returns null without
        // creating a timer; a non-String value throws ClassCastException in getProcessorData.
        String processorData = getProcessorData(config);
        if (StringUtils.isNotBlank(processorData)) {
            LOGGER.debug("Found {} of type: {}", getProcessorInfo().getProcessorType(), getName());

            // try-with-resources closes the timer whether executeCore returns or throws, so it is
            // never left open.
            try (MWMetricsTimer ignored = MonitoringUtils.createMetricsTimer(request,
                    getProcessorInfo().getTimerCategory(),
                    getProcessorInfo().getMetricsTimerName())) {

                return executeCore(processorData, service, inputArguments, result, request, response, appVersion);
            }
        }
        return null;
    }

    protected static Map<String, String> getRequestHeaders(DataControllerRequest request) {
        // Unchecked raw cast: the attribute is assumed to hold a String-to-String map, and entries
        // of another type only fail when they are read.
        return (Map) request.getAttribute("REQUEST_HEADERS");
    }

    /**
     * Uses the same blank test as execute, for callers that only need to know whether this
     * processor applies.
     */
    protected boolean foundProcessorData(Map<String, Object> config) {
        return StringUtils.isNotBlank(getProcessorData(config));
    }

    protected String getProcessorData(Map<String, Object> config) {
        return (String) config.get(processorInfo.getConfigDataKey());
    }

    protected T executeCore(String processorData, Service service, Map<String, Object> inputArguments, Result result,
                            DataControllerRequest request, DataControllerResponse response, AppVersion appVersion)
            throws ConnectorException {
        return null;
    }

}
