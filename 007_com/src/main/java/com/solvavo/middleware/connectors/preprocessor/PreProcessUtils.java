/*
 * Decides whether a service call may go ahead by running customer pre processing first, but only
 * when CloudUtils.isCustomCodeEnabled() is true; when it is false, both entry points return true.
 * The map-driven path runs an inline JavaScript snippet and then a named Java pre processor looked
 * up through PreProcessor. The service-driven path delegates to a CompositePreProcessor built from
 * a fixed, ordered list of JavaScript, Java and rules processors. A false return from either path
 * tells the caller not to execute the service.
 */
package com.solvavo.middleware.connectors.preprocessor;

import com.wellato.adapter.event.DataAdapterEventNotifier;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.connectors.prepostprocessor.PrePostProcessor;
import com.solvavo.middleware.connectors.prepostprocessor.PrePostProcessorInfo;
import com.solvavo.middleware.registry.vo.Service;
import java.util.Arrays;
import java.util.List;

import com.solvavo.middleware.cloud.CloudUtils;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.ConnectorInitializationException;
import com.solvavo.middleware.js.JavaScriptExecutor;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public final class PreProcessUtils {

	private static final Logger LOGGER = Logger
			.getLogger(PreProcessUtils.class);

	/**
	 * Map-driven path; the preprocessorJS and preprocessorname values are cast to String. The
	 * result defaults to true, so with neither key set the service proceeds.
	 */
	public static boolean execute(Map config, Map<String, Object> inputMap, 
			DataControllerRequest request, DataControllerResponse response, Result result)
			throws ConnectorInitializationException, ConnectorException {
			boolean valid = true;

		if (CloudUtils.isCustomCodeEnabled()) {
			LOGGER.debug("PreProcessUtils Called");
			Object processorName = config.get("preprocessorname");
			Object preProcessorJavaScrit = config
					.get("preprocessorJS");
			boolean foundJavaPreProc = false;
			boolean foundJavaScriptPreProc = false;

			if (preProcessorJavaScrit != null
					&& !StringUtils.isEmpty((String) preProcessorJavaScrit)) {

				foundJavaScriptPreProc = true;
				LOGGER.debug("Found Java Script for PreProcession  :"
						+ preProcessorJavaScrit);
				Object retFlag = JavaScriptExecutor.getInstance().execute(
						(String) preProcessorJavaScrit, request, response, result, inputMap,
						LOGGER);
				// Only an exact Boolean.FALSE aborts, and it does so before the Java pre processor
				// runs. A null, true or any other value falls through to the Java step.
				if (retFlag != null && retFlag.equals(Boolean.FALSE)) {
					LOGGER.debug("PreProcessor JS returned false ..."
							+ "Aborting the Execution of the Service Invokation");
					return false;
				}
			}
			if (processorName != null && ((String) processorName).trim().length() > 0) {
				foundJavaPreProc = true;
				LOGGER.debug("preprocessorname :" + processorName);
				// The Java pre processor takes a HashMap, so any other Map implementation skips it
				// silently and valid stays true.
				if(inputMap instanceof HashMap) {
					valid = PreProcessor.getInstance().execute((String) processorName, (HashMap) inputMap,
						request, response, result);
				}
			}
			if (!foundJavaPreProc && !foundJavaScriptPreProc) {
				LOGGER.debug("Could not find Java / Java Script Preprocessors");
			}
		}
		return valid;
	}

	private PreProcessUtils() {
	}

	/**
	 * Handed to the composite in this order: JavaScript, Java, rules. The explicit type witness
	 * fixes the list element type to PrePostProcessor<Boolean>.
	 */
	private static final List<PrePostProcessor<Boolean>> preProcessors = Arrays
			.<PrePostProcessor<Boolean>> asList(
					new JavaScriptPreProcessor(), new JavaPreProcessor(),
					new RulesPreProcessor());

	public static boolean execute(final Service service, final Map<String, Object> config, final Map<String, Object> inputMap,
	                              final DataControllerRequest request, final DataControllerResponse response, 
	                              final Result result, final AppVersion appVersion, final DataAdapterEventNotifier eventNotifier) throws ConnectorException {

		if(!CloudUtils.isCustomCodeEnabled()) {
			return true;
		}
		
        // Boolean.TRUE is passed as the composite's initial value, alongside the ordered list and
        // the event notifier.
        boolean continueExecution = new CompositePreProcessor(
                PrePostProcessorInfo.COMPOSITE_PRE_PROCESSOR, preProcessors,
                Boolean.TRUE, eventNotifier).execute(service, config, inputMap,
                request, response, result, appVersion);

		if (!continueExecution) {
			LOGGER.info("Pre-processor asked not to execute service further.");
		}

		return continueExecution;
	}
}
