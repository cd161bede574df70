/*
 * Runs a named post-processor over a Result and returns its output. It gets an instance through
 * DataPostProcessorFactory, calls execute on whichever of DataPostProcessor or DataPostProcessor2
 * the instance implements, records the elapsed time on the request, and casts the returned object
 * to Result. Failures become a ConnectorException: 8018 if no instance is created, 8004 or the
 * metrics error code if invocation fails, and 8008 if the return type is wrong. Each exception
 * carries the response status code. One shared instance is reached through getInstance, and it
 * holds no state between calls.
 */
package com.solvavo.middleware.connectors.postprocessor;

import com.solvavo.middleware.common.DataPostProcessor;
import com.solvavo.middleware.common.DataPostProcessor2;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.ConnectorInitializationException;
import com.solvavo.middleware.exceptions.MetricsException;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import org.apache.log4j.Logger;

public class PostProcessor {

	private static final Logger LOGGER = Logger.getLogger(PostProcessor.class);

	private static final PostProcessor _postProcessor = new PostProcessor();

	/**
	 * Private constructor
	 */
	private PostProcessor() {

	}

	/**
	 * Method to get an instance of the PostProcessor
	 * 
	 * @return the shared PostProcessor instance
	 */
	public static PostProcessor getInstance() {
		return _postProcessor;
	}

	/**
	 * Method to execute the 'execute' method on the DataPostProcessor instance
	 * 
	 * @param className
	 *            Class name of the java postprocessor instance
	 * @param results
	 *            Object of class Result
	 * @param request
	 *            Object of class DataControllerRequest
	 * @param response
	 *            Object of class DataControllerResponse
	 * @return Object of class Result
	 * @throws ConnectorException
	 * @throws ConnectorInitializationException 
	 */
	public Result execute(final String className, final Result results,
			final DataControllerRequest request, final DataControllerResponse response)
			throws ConnectorInitializationException, ConnectorException {

		LOGGER.debug("PostProcessor Service Called");

		// Stays -1 when the response is null or reports status 0, so any exception thrown below
		// then carries -1.
		int httpStatusCode = -1;
		Object resultObj = null;
		Result newResults = null;
		String serviceId = null;

		if (request != null) {
			// Used only in error messages, so it is null in those messages when no request is
			// given.
			serviceId = request.getParameter("serviceID");
		}
		if (response != null && response.getStatusCode() != 0) {
			httpStatusCode = response.getStatusCode();
		}
		Object dataPostProcessorObj = getServicefromFactory(className);
		// Every failure path in the factory yields null, so this single check covers both a class
		// that cannot be found and one that cannot be instantiated.
		if (dataPostProcessorObj == null) {
			LOGGER.error("Unable to create object for classname:" + className);
			throw new ConnectorException("PostProcessor",
					"8018", httpStatusCode,
					"Unable to instantiate Object for service " + serviceId);
		}
		try {
			long startTime = System.currentTimeMillis();
			// DataPostProcessor is checked first, so an object implementing both interfaces gets
			// the two-argument call. An object implementing neither leaves resultObj null, and the
			// method then returns null.
			if (dataPostProcessorObj instanceof DataPostProcessor) {
				resultObj = ((DataPostProcessor) dataPostProcessorObj)
						.execute(results, request);
			} else if (dataPostProcessorObj instanceof DataPostProcessor2) {
				resultObj = ((DataPostProcessor2) dataPostProcessorObj).execute(
						results, request, response);
			}
			// Measured only when execute returns normally. For example, a start of 1000 and an end
			// of 1250 records 250 ms under "postProcessorDur".
			long postProcessorProcessDur = (System.currentTimeMillis() - startTime);
			MiddlewareUtils.setDuration(request, postProcessorProcessDur,
					"postProcessorDur");
			LOGGER.debug(dataPostProcessorObj.getClass()
					+ " processor process time " + postProcessorProcessDur
					+ " Millisecs");
		} catch (MetricsException mex) {
			// This catch comes before the general one, so a MetricsException keeps its own error
			// code and message instead of becoming the generic 8004.
			MiddlewareUtils
					.maskTrace(
							"Metrics Exception while invoking the post processor, "
									+ mex.getErrorCode_(), mex);
			throw new ConnectorException("PostProcessor MetricsException", mex.getErrorCode_(),
					httpStatusCode, mex.getErrorMsg_(), mex);
		} catch (Exception ex) {
			MiddlewareUtils
					.maskTrace(
							"MW8004: Error occurred while invoking the post processor: "
									+ ex.getMessage(), ex);
			throw new ConnectorException("PostProcessor",
					"8004", httpStatusCode,
					"Error occurred while invoking the post processor for service "
							+ serviceId, ex);
		}

		try {
			// Casting null succeeds, so a null result is passed through unchanged. Only a
			// non-Result object raises the exception that maps to 8008.
			newResults = (Result) resultObj;
		} catch (ClassCastException ex) {
			LOGGER.error("MW8008: Invalid Result object: " + ex.getMessage(),
					ex);
			throw new ConnectorException("PostProcessor",
					"8008", httpStatusCode,
					"Invalid Result object returned on method invocation for service "
							+ serviceId, ex);
		}
		return newResults;
	}

	/**
	 * Method to return an instance of data post processor
	 * 
	 * @param className
	 *            Class name of data post processor
	 * @return Object of class DataPostProcessor
	 */
	private Object getServicefromFactory(String className) {

		DataPostProcessorFactory jsf = DataPostProcessorFactory.getInstance();
		Object dataPostProcessor = jsf.getService(className);
		if (dataPostProcessor == null) {
			// Only logs the failure here; execute decides whether to throw.
			LOGGER.error(className + ": Class Not Found in library PATH");
		}

		return dataPostProcessor;
	}

}
