/*
 * Groups the JavaScript, Java and rules pre-processors under the composite pre/post processor base
 * and reports pre-processor output as events. The constructor hands the base the fixed processor
 * list, Boolean.TRUE and the event notifier. notifyCore wraps the service id, input map, result
 * and continue-execution flag into one PreProcessorOutput event, keyed by this processor's name,
 * and sends it through that notifier.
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
     * Static, so the three processor objects are built once at class load and shared by every
     * composite instance, in this order.
     */
    private static final List<PrePostProcessor<Boolean>> PRE_PROCESSORS = Arrays.asList(
        new JavaScriptPreProcessor(),
        new JavaPreProcessor(),
        new RulesPreProcessor()
    );

    CompositePreProcessor(DataAdapterEventNotifier eventNotifier) {
        super(PrePostProcessorInfo.COMPOSITE_PRE_PROCESSOR, PRE_PROCESSORS, Boolean.TRUE, eventNotifier);
    }

    @Override
    protected void notifyCore(final String serviceId, final Map<String, Object> inputMap, final Result result,
        final Boolean continueExecution) {

        DataAdapterEvent postProcessorEvent =
            new DataAdapterEvent(DataAdapterEventType.PreProcessorOutput, serviceId);
        PrePostProcessorEventImpl eventDetails =
            new PrePostProcessorEventImpl(inputMap, result, continueExecution);
        postProcessorEvent.addEventDetails(getName(), eventDetails);
        getEventNotifier().notify(postProcessorEvent);
    }

}
