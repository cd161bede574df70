/*
 * Base for processors that run around a service call, driven by a string in the service
 * configuration. execute reads that string under the config key from PrePostProcessorInfo and
 * opens a tracing span. When the string is non-blank it runs executeCore inside a metrics timer
 * and returns its value; otherwise it returns null. Subclasses supply the behaviour by overriding
 * executeCore, whose default also returns null.
 */
package com.solvavo.middleware.connectors.prepostprocessor;

import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.temenos.Tracer;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.metrics.MWMetricsTimer;
import com.solvavo.middleware.monitoring.MonitoringUtils;
import com.solvavo.middleware.registry.vo.Service;
import com.temenos.tracer.TemnSpan;

import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public abstract class PrePostProcessor<T> {
    private static final Logger LOGGER = Logger.getLogger(PrePostProcessor.class);
    /**
     * Supplies the name, processor type, config key, timer category and metrics timer name used
     * below.
     */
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

    @SuppressWarnings("unchecked")
    public T execute(Service service, Map<String, Object> config, Map<String, Object> inputMap,
            DataControllerRequest request, DataControllerResponse response, Result result, AppVersion appVersion)
            throws ConnectorException {
        String processorData = getProcessorData(config);
        // The span is named after the processor data, which may still be null or blank at this
        // point.
        Optional<TemnSpan> span = Tracer.createSpan(getClass(), processorData);
        // Blank or missing processor data means nothing runs and null is returned, and the span
        // opened above is stopped before returning on that path.
        if (StringUtils.isNotBlank(processorData)) {
            LOGGER.D().debugLog(Logger.T, "Found {} of type: {}", getProcessorInfo().getProcessorType(), getName());
            try {
                // The timer is closed by try-with-resources whether executeCore returns or throws,
                // and only then does the outer finally stop the span.
                try (MWMetricsTimer timer = MonitoringUtils.createMetricsTimer(request,
                        getProcessorInfo().getTimerCategory(), getProcessorInfo().getMetricsTimerName())) {
                    return executeCore(processorData, service, inputMap, result, request, response, appVersion);
                }
            } finally {
                Tracer.stopSpan(span);
            }
        }
        // Reached only when the processor data is blank or missing.
        Tracer.stopSpan(span);
        return null;
    }

    protected static Map<String, String> getRequestHeaders(DataControllerRequest request) {
        // Unchecked cast of the request headers attribute; the result is null when the attribute
        // is absent.
        return (Map<String, String>) request.getAttribute("REQUEST_HEADERS");
    }

    protected boolean foundProcessorData(Map<String, Object> config) {
        return StringUtils.isNotBlank(getProcessorData(config));
    }

    protected String getProcessorData(Map<String, Object> config) {
        // config must not be null, and the value under the key must be a String or the cast fails.
        return (String) config.get(processorInfo.getConfigDataKey());
    }

    protected T executeCore(String processorData, Service service, Map<String, Object> inputMap, Result result,
            DataControllerRequest request, DataControllerResponse response, AppVersion appVersion)
            throws ConnectorException {
        // The default returns null, so callers get the same result as when no processor data is
        // configured.
        return null;
    }
}
