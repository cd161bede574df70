/*
 * Runs a fixed chain of pre-processors (JavaScript, then Java, then rules) through the shared
 * composite base, with Boolean.TRUE as the composite's Boolean value. The base drives the chain
 * and calls notifyCore with the outcome. notifyCore publishes a PreProcessorOutput event for the
 * service. The event carries the input map, the result and the continue-execution flag under this
 * processor's name.
 */
package com.solvavo.middleware.connectors.preprocessor;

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

final class CompositePreProcessor extends CompositePrePostProcessor<Boolean> {
    /**
     * One static list shared by every instance, in the order the processors are listed;
     * Arrays.asList makes it fixed-size, so it cannot be added to or removed from.
     */
    private static final List<PrePostProcessor<Boolean>> preProcessors = Arrays.asList(new JavaScriptPreProcessor(),
            new JavaPreProcessor(), new RulesPreProcessor());

    public CompositePreProcessor(DataAdapterEventNotifier eventNotifier) {
        super(PrePostProcessorInfo.COMPOSITE_PRE_PROCESSOR, preProcessors, Boolean.TRUE, eventNotifier);
    }

    @Override
    protected void notifyCore(String serviceId, Map<String, Object> inputMap, Result result, Boolean continueExecution) {
        // The event is typed as pre-processor output and tagged with the service id so listeners
        // can tell which service it belongs to.
        DataAdapterEvent postProcessorEvent = new DataAdapterEvent(DataAdapterEventType.PreProcessorOutput, serviceId);
        // Details are keyed by getName(), so a listener finds the input map, result and continue
        // flag under the composite processor's name.
        postProcessorEvent.addEventDetails(getName(),
                new PrePostProcessorEventImpl(inputMap, result, continueExecution));
        getEventNotifier().notify(postProcessorEvent);
    }
}
