package com.solvavo.middleware.connectors.preprocessor;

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

/**
 * Static helper that runs the configured JavaScript and Java pre processors before a service call
 * and reports whether the call should go ahead.
 */
public final class PreProcessUtils {

	private static final Logger LOGGER = Logger
			.getLogger(PreProcessUtils.class);

	/**
	 * Returns true when custom code is disabled or no pre processor is configured.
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
				// The script may modify inputMap and result; only a returned Boolean.FALSE stops
				// the call, while null or any other value lets it continue.
				Object retFlag = JavaScriptExecutor.getInstance().execute(
						(String) preProcessorJavaScrit, request, response, result, inputMap,
						LOGGER);
				if (retFlag != null && retFlag.equals(Boolean.FALSE)) {
					LOGGER.debug("PreProcessor JS returned false ..."
							+ "Aborting the Execution of the Service Invokation");
					// Returning here skips the Java pre processor entirely.
					return false;
				}
			}
			if (processorName != null && ((String) processorName).trim().length() > 0) {
				foundJavaPreProc = true;
				LOGGER.debug("preprocessorname :" + processorName);
				// A Java pre processor runs only for a HashMap input; any other Map type skips it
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

}
