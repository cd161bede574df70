/*
 * Runs a named data preprocessor for a request and returns its boolean verdict. A single shared
 * instance looks up preprocessor objects by class name, reusing cached objects and asking
 * DataPreProcessorFactory only on a cache miss. The object is then dispatched by interface type.
 * The elapsed time is stored on the request under "preProcessorDur", and any failure inside the
 * preprocessor is rethrown as a ConnectorException with code 8004.
 */
package com.solvavo.middleware.connectors.preprocessor;

import com.solvavo.middleware.common.DataPreProcessor;
import com.solvavo.middleware.common.DataPreProcessor2;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.ConnectorInitializationException;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class PreProcessor {

	private static final Logger logger = Logger.getLogger(PreProcessor.class);
	/**
	 * Static cache from class name to preprocessor instance. Only non-null factory results are
	 * stored, so a class that cannot be found is looked up again on every call.
	 */
	private static HashMap<String, Object> serviceMap = new HashMap<String, Object>();
	private static final PreProcessor _preProcessor = new PreProcessor();
	/**
	 * Read once when the class loads, so changing the log level later does not switch these debug
	 * messages on or off.
	 */
	private static final boolean isDebug = logger.isDebugEnabled();

	private PreProcessor() {

	}

	public static PreProcessor getInstance() {
		return _preProcessor;
	}

	public boolean execute(String className, HashMap inputMap, DataControllerRequest request, DataControllerResponse response, Result result)
			throws ConnectorInitializationException, ConnectorException {

		if (isDebug)
			logger.debug("PreProcessor Service Called");

		boolean valid = false;
		String serviceId = null;
		// The service id is used only in exception messages and stays null when there is no
		// request.
		if (request != null)
			serviceId = request.getParameter("serviceID");

		Object dataPreProcessorObj = null;
		dataPreProcessorObj = getService(className);

		if (dataPreProcessorObj == null) {
			logger.error("MW8108: Unable to instantiate object for classname:" + className);
			throw new ConnectorException("PreProcessor", "8018", "Unable to instantiate Object for service "+ serviceId);
		}

		Object resultObj = null;
		try {
			long startTime = System.currentTimeMillis();
			// DataPreProcessor is tested first, so an object that implements both interfaces gets
			// the call without the response. An object implementing neither leaves valid false.
			if (dataPreProcessorObj instanceof DataPreProcessor) {
				valid = ((DataPreProcessor) dataPreProcessorObj).execute(
						inputMap, request, result);
			} else if (dataPreProcessorObj instanceof DataPreProcessor2) {
				valid = ((DataPreProcessor2) dataPreProcessorObj).execute(inputMap, request, response, result);
			}

			// Only the success path records the duration, because an exception jumps straight to
			// the catch.
			long preProcessorProcessDur = System.currentTimeMillis() - startTime;
			MiddlewareUtils.setDuration(request, preProcessorProcessDur, "preProcessorDur");

			if (isDebug)
				logger.debug(dataPreProcessorObj.getClass()	+ " processor process time " + preProcessorProcessDur + " Millisecs");
		} catch (Exception ex) {
			// The original exception goes only to maskTrace; the thrown ConnectorException carries
			// the service id but not the cause.
			MiddlewareUtils.maskTrace("MW8004: Error occurred while invoking the pre processor.", ex);
			throw new ConnectorException("PreProcessor", "8004",
					"Error occurred while invoking the pre processor for service " + serviceId);
		}
		return valid;
	}

	/**
	 * Synchronized on the singleton, so the check-then-populate of the shared map runs for one
	 * caller at a time.
	 */
	private synchronized Object getService(String className) {

		Object dataPreProcessor = null;

		if (serviceMap.containsKey(className)) {
			dataPreProcessor = serviceMap.get(className);
		} else {
			dataPreProcessor = getServicefromFactory(className);
		}
		return dataPreProcessor;
	}

	private Object getServicefromFactory(String className) {

		DataPreProcessorFactory jsf = DataPreProcessorFactory.getInstance();

		Object dataPreProcessor = jsf.getService(className);
		if (dataPreProcessor != null) {
			serviceMap.put(className, dataPreProcessor);
		} else {
			logger.error(className + ": Class Not Found in library PATH");
		}

		return dataPreProcessor;
	}
}
