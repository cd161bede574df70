/*
 * Picks one processor from an ordered list and runs it. The first processor whose configuration
 * data is present in the config map runs, and its return value becomes the result. After a run,
 * subclasses are notified through notifyCore, but only when an event notifier was supplied. When
 * no processor matches, the default value is returned and no notification is sent.
 */
package com.solvavo.middleware.connectors.prepostprocessor;

import com.wellato.adapter.event.DataAdapterEventNotifier;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.temenos.Tracer;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.temenos.tracer.TemnSpan;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public abstract class CompositePrePostProcessor<T> extends PrePostProcessor<T> {
    private static final Logger LOGGER = Logger.getLogger(CompositePrePostProcessor.class);
    /**
     * List order is priority order: earlier entries win when several have configuration data.
     */
    private final List<PrePostProcessor<T>> processors;
    /**
     * Returned unchanged when no processor in the list has configuration data.
     */
    private final T defaultValue;
    private final DataAdapterEventNotifier eventNotifier;

    public CompositePrePostProcessor(PrePostProcessorInfo processorInfo, List<PrePostProcessor<T>> processors,
            T defaultValue, DataAdapterEventNotifier eventNotifier) {
        super(processorInfo);
        this.processors = processors;
        this.defaultValue = defaultValue;
        this.eventNotifier = eventNotifier;
    }

    @Override
    public T execute(Service service, Map<String, Object> config, Map<String, Object> inputMap,
            DataControllerRequest request, DataControllerResponse response, Result result, AppVersion appVersion)
            throws ConnectorException {
        LOGGER.D().debugLog(Logger.T, "Executing {} if any.", getProcessorInfo().getProcessorType());
        T returnValue = defaultValue;
        boolean foundProcessor = false;
        // The loop stops at the first match, so at most one processor runs per call.
        for (PrePostProcessor<T> processor : processors) {
            if (processor.foundProcessorData(config)) {
                foundProcessor = true;
                Optional<TemnSpan> span = Tracer.createSpan(getClass(), processor.getName());
                // The child's execute reads its own configuration data again and times the run, so
                // it receives the same config map that was just matched.
                returnValue = processor.execute(service, config, inputMap, request, response, result, appVersion);
                Tracer.stopSpan(span);
                break;
            }
        }
        // Notification uses the value returned by the processor that ran, which may be null.
        if (foundProcessor)
            notify(MiddlewareUtils.getEventObserverID(request), inputMap, result, returnValue);
        else
            LOGGER.D().debugLog(Logger.T, "No {} was found of any type.", getProcessorInfo().getProcessorType());
        LOGGER.D().debugLog(Logger.T, "Completed executing {} if any.", getProcessorInfo().getProcessorType());
        return returnValue;
    }

    protected DataAdapterEventNotifier getEventNotifier() {
        return eventNotifier;
    }

    /**
     * Skips notifyCore when no notifier was given, so subclasses may assume getEventNotifier
     * returns a non-null value inside notifyCore.
     */
    protected void notify(String serviceId, Map<String, Object> inputMap, Result result, T returnValue) {
        if (getEventNotifier() != null)
            notifyCore(serviceId, inputMap, result, returnValue);
    }

    protected abstract void notifyCore(String serviceId, Map<String, Object> inputMap, Result result, T returnValue);

}
