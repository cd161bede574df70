/*
 * Entry point for pre-processing, deciding whether the service should go on. When custom code is
 * disabled it returns true without reading config. Otherwise it builds a composite over the shared
 * processor list with default TRUE and the caller's notifier. The first processor whose key
 * appears in config decides the outcome, and if none appears the answer is true.
 */
package com.solvavo.middleware.connectors.preprocessor;

import com.wellato.adapter.event.DataAdapterEventNotifier;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.cloud.CloudUtils;
import com.solvavo.middleware.connectors.prepostprocessor.PrePostProcessor;
import com.solvavo.middleware.connectors.prepostprocessor.PrePostProcessorInfo;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.registry.vo.Service;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Accepts incoming request and optional pre-processor data and returns false if service execution needs to be stopped.
 */
public final class PreProcessUtils {
	private static final Logger LOGGER = LogManager.getLogger(PreProcessUtils.class);
	
	/**
	 * Order is priority, so JavaScript wins over Java and Java over Rules when several keys are
	 * set. Each processor keeps only its fixed info, so the list is shared across calls.
	 */
	private static final List<PrePostProcessor<Boolean>> preProcessors;
	
	static {
		preProcessors = Arrays
				.<PrePostProcessor<Boolean>> asList(
						new JavaScriptPreProcessor(), new JavaPreProcessor(),
						new RulesPreProcessor());
	}
	
	public static boolean execute(final Service service, final Map<String, Object> config, final Map<String, Object> inputMap,
	                              final DataControllerRequest request, final DataControllerResponse response, 
	                              final Result result, final AppVersion appVersion, final DataAdapterEventNotifier eventNotifier) throws ConnectorException {

		if(!CloudUtils.isCustomCodeEnabled()) {
			return true;
		}
		
        // A new composite is built per call because the notifier comes from the caller; the
        // returned Boolean is unboxed here.
        boolean continueExecution = new CompositePreProcessor(
                PrePostProcessorInfo.COMPOSITE_PRE_PROCESSOR, preProcessors,
                Boolean.TRUE, eventNotifier).execute(service, config, inputMap,
                request, response, result, appVersion);

		// The log line is the only action taken here; stopping is left to the caller, which
		// receives false.
		if (!continueExecution) {
			LOGGER.info("Pre-processor asked not to execute service further.");
		}

		return continueExecution;
	}

	private PreProcessUtils() {
	}
	
}
