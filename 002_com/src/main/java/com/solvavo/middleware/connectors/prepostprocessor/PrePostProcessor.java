/*
 * Base for one kind of processor, configured by a PrePostProcessorInfo entry that supplies its
 * config key, labels and metrics timer. execute reads the string stored under the entry's
 * configDataKey. When that string is non-blank, it runs executeCore inside an MWMetricsTimer and
 * returns executeCore's result. When the key is missing or blank, execute returns null. Subclasses
 * override executeCore; the base version returns null.
 */
package com.solvavo.middleware.connectors.prepostprocessor;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.metrics.MWMetricsTimer;
import com.solvavo.middleware.registry.vo.Service;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class PrePostProcessor<T> {
	
	private static final Logger LOGGER = LogManager.getLogger(PrePostProcessor.class);
	private final PrePostProcessorInfo processorInfo;

	protected PrePostProcessor(final PrePostProcessorInfo processorInfo) {
		this.processorInfo = processorInfo;
	}

	public PrePostProcessorInfo getProcessorInfo() {
		return processorInfo;
	}

	public String getName() {
		return processorInfo.getName();
	}

	public T execute(Service service, Map<String, Object> config,
			Map<String, Object> inputMap, DataControllerRequest request,
			DataControllerResponse response, Result result,
			AppVersion appVersion) throws ConnectorException {

		// The value is cast to String in getProcessorData, so a non-string value under this key
		// throws ClassCastException here.
		final String processorData = getProcessorData(config);

		if (StringUtils.isNotBlank(processorData)) {
			LOGGER.debug("Found {} of type: {}",
					getProcessorInfo().getProcessorType(), getName());

			// Try-with-resources closes the timer whether executeCore returns or throws.
			try (final MWMetricsTimer timer = new MWMetricsTimer(request,
					getProcessorInfo().getTimerCategory(),
					getProcessorInfo().getMetricsTimerName())) {

				return executeCore(processorData, service, inputMap, result,
						request, response, appVersion);
			}
		}
		// Returned for a missing, empty or whitespace-only entry; callers that first check
		// foundProcessorData never reach this line.
		return null;
	}

	protected static Map<String, String> getRequestHeaders(
			DataControllerRequest request) {
		// Unchecked cast of a request attribute; request must be non-null.
		return (Map<String, String>) request.getAttribute("REQUEST_HEADERS");
	}

	protected boolean foundProcessorData(Map<String, Object> config) {
		// Uses the same blank test as execute, so a composite can choose a child before running
		// it.
		return 	StringUtils.isNotBlank(getProcessorData(config));
	}

	protected String getProcessorData(Map<String, Object> config) {
		return (String) config.get(processorInfo.getConfigDataKey());
	}

	protected T executeCore(String processorData, Service service,
			Map<String, Object> inputMap, Result result,
			DataControllerRequest request, DataControllerResponse response,
			AppVersion appVersion) throws ConnectorException {

		// Default for subclasses that don't override it; with it, execute yields null even when
		// data is present.
		return null;
	}
	
	
	
}
