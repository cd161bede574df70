/*
 * Runs at most one child processor, the first whose configuration entry is present and non-blank,
 * and then reports that run through an optional event notifier. execute walks the processors list
 * in order and asks each child, through foundProcessorData, whether config holds its data. It
 * delegates to that child's execute and stops there. When no child matches, the default value is
 * returned and no event is sent. Subclasses supply notifyCore to build the concrete event.
 */
package com.solvavo.middleware.connectors.prepostprocessor;

import com.wellato.adapter.event.DataAdapterEventNotifier;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class CompositePrePostProcessor<T> extends
		PrePostProcessor<T> {

	private static final Logger LOGGER = LogManager.getLogger(CompositePrePostProcessor.class);
	private final List<PrePostProcessor<T>> processors;
	private final T defaultValue;
	private final DataAdapterEventNotifier eventNotifier;

	public CompositePrePostProcessor(
			final PrePostProcessorInfo processorInfo,
			final List<PrePostProcessor<T>> processors, final T defaultValue,
			final DataAdapterEventNotifier eventNotifier) {
		super(processorInfo);
		this.processors = processors;
		this.defaultValue = defaultValue;
		this.eventNotifier = eventNotifier;
	}

	@Override
	public T execute(Service service,
			Map<String, Object> config, Map<String, Object> inputMap,
			DataControllerRequest request, DataControllerResponse response,
			Result result, AppVersion appVersion) throws ConnectorException {

		LOGGER.debug("Executing {} if any.",
				getProcessorInfo().getProcessorType());

		// Starting from defaultValue means an empty list or no matching key returns it unchanged;
		// PreProcessUtils passes Boolean.TRUE, so a config with none of the three keys yields
		// true.
		T returnValue = defaultValue;
		boolean foundProcessor = false;

		// List order is priority: if config holds both the JavaScript and Java keys, only the
		// earlier processor in the list runs.
		for (PrePostProcessor<T> processor : processors) {
			if (processor.foundProcessorData(config)) {

				foundProcessor = true;
				returnValue = processor.execute(service, config,
						inputMap, request, response, result, appVersion);
				break;
			}
		}

		if (foundProcessor) {
			// The event is tied to the request's observer ID, and the child's return value is what
			// gets reported.
			notify(MiddlewareUtils.getEventObserverID(request), inputMap, result,
					returnValue);
		} else {
			LOGGER.debug("No {} was found of any type.",
					getProcessorInfo().getProcessorType());
		}

		LOGGER.debug("Completed executing {} if any.",
				getProcessorInfo().getProcessorType());

		return returnValue;
	}

	protected DataAdapterEventNotifier getEventNotifier() {
		return this.eventNotifier;
	}

	protected void notify(String serviceId, Map<String, Object> inputMap,
			Result result, T returnValue) {

		// A null notifier silently skips notifyCore, so subclasses can call getEventNotifier()
		// without their own null check.
		if (getEventNotifier() != null) {
			notifyCore(serviceId, inputMap, result, returnValue);
		}
	}

	protected abstract void notifyCore(String serviceId,
			Map<String, Object> inputMap, Result result, T returnValue);
}
