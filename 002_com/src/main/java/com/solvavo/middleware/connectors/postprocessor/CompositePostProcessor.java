/*
 * Combines the post processors into one and reports what they produced as a post processor output
 * event. Construction is passed unchanged to the generic composite; this subclass only decides how
 * the notification is built.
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

import java.util.List;
import java.util.Map;

final class CompositePostProcessor extends CompositePrePostProcessor<Result> {

    public CompositePostProcessor(PrePostProcessorInfo processorInfo, List<PrePostProcessor<Result>> processors,
            Result defaultValue, DataAdapterEventNotifier eventNotifier) {
        super(processorInfo, processors, defaultValue, eventNotifier);
    }

    @Override
    protected void notifyCore(String serviceId, Map<String, Object> inputMap, Result result, Result returnValue) {
        final DataAdapterEvent postProcessorEvent = new DataAdapterEvent(DataAdapterEventType.PostProcessorOutput,
                serviceId);

        // The event detail is keyed by this processor's name and records the input map and the
        // returned value, with null in the last slot.
        postProcessorEvent.addEventDetails(getName(),
                new PrePostProcessorEventImpl(inputMap, returnValue, null));
        // Sent through the notifier given at construction.
        getEventNotifier().notify(postProcessorEvent);
    }
}
