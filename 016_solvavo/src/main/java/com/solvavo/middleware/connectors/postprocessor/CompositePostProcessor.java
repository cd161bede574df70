/*
 * Chains the JavaScript, Java and rules post processors behind one composite and reports the
 * composite's output to the data adapter event notifier as a PostProcessorOutput event.
 */
package com.solvavo.middleware.connectors.postprocessor;

import com.wellato.adapter.event.DataAdapterEvent;
import com.wellato.adapter.event.DataAdapterEventNotifier;
import com.wellato.adapter.event.DataAdapterEventType;
import com.solvavo.middleware.connectors.prepostprocessor.CompositePrePostProcessor;
import com.solvavo.middleware.connectors.prepostprocessor.PrePostProcessor;
import com.solvavo.middleware.connectors.prepostprocessor.PrePostProcessorEventImpl;
import com.solvavo.middleware.connectors.prepostprocessor.PrePostProcessorInfo;
import com.solvavo.middleware.dataobject.Result;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

final class CompositePostProcessor extends CompositePrePostProcessor<Result> {

    /**
     * Built once and shared by every composite, in this order; Arrays.asList gives a fixed-size
     * list, so processors cannot be added or removed.
     */
    private static final List<PrePostProcessor<Result>> postProcessors =
            Arrays.asList(new JavaScriptPostProcessor(), new JavaPostProcessor(), new RulesPostProcessor());

    public CompositePostProcessor(Result defaultValue, DataAdapterEventNotifier eventNotifier) {
        super(PrePostProcessorInfo.COMPOSITE_POST_PROCESSOR, postProcessors, defaultValue, eventNotifier);
    }

    @Override
    protected void notifyCore(String serviceId, Map<String, Object> inputMap, Result result, Result returnValue) {
        DataAdapterEvent postProcessorEvent = new DataAdapterEvent(DataAdapterEventType.PostProcessorOutput, serviceId);
        // The event detail is keyed by the composite's name and carries the input map and the
        // processors' return value.
        postProcessorEvent.addEventDetails(getName(),
                new PrePostProcessorEventImpl(inputMap, returnValue, null));
        getEventNotifier().notify(postProcessorEvent);
    }
}
