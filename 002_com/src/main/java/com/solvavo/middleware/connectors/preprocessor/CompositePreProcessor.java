/*
 * Boolean composite for the pre-processing stage. After a child has run, it publishes a
 * PreProcessorOutput event addressed to the request's observer ID. The event's one detail is keyed
 * by the composite's name and carries the input map, the result and the continue flag.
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

import java.util.List;
import java.util.Map;

final class CompositePreProcessor extends CompositePrePostProcessor<Boolean> {

	public CompositePreProcessor(final PrePostProcessorInfo processorInfo,
			final List<PrePostProcessor<Boolean>> processors,
			final Boolean defaultValue,
			final DataAdapterEventNotifier eventNotifier) {
		super(processorInfo, processors, defaultValue, eventNotifier);
	}

	@Override
	protected void notifyCore(String serviceId, Map<String, Object> inputMap,
			Result result, Boolean continueExecution) {
		// serviceId here is the observer ID that CompositePrePostProcessor.execute obtains from
		// the request.
		DataAdapterEvent postProcessorEvent = new DataAdapterEvent(
				DataAdapterEventType.PreProcessorOutput, serviceId);
		postProcessorEvent.addEventDetails(getName(),
				new PrePostProcessorEventImpl(inputMap, result,
						continueExecution));

		// notify has already checked that the notifier is non-null before calling this method.
		getEventNotifier().notify(postProcessorEvent);
	}
}
