/*
 * Looks up a pre-processor by class name, runs it on the request input and returns its true or
 * false verdict. Instances come from DataPreProcessorFactory and are kept in a static map keyed by
 * name, so a processor found once is reused for every later call, while a name the factory cannot
 * resolve is tried again each time.
 */
package com.solvavo.middleware.connectors.preprocessor;

import com.solvavo.middleware.common.DataPreProcessor;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.ConnectorInitializationException;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class PreProcessor{
	private static final Logger logger = Logger.getLogger(PreProcessor.class);
	private static HashMap<String, DataPreProcessor> serviceMap = new HashMap<String, DataPreProcessor>();
	private static final PreProcessor _preProcessor = new PreProcessor();
	private static final boolean isDebug = logger.isDebugEnabled();
	
	private PreProcessor() {
	}
	public static PreProcessor getInstance() {
		return _preProcessor;
	}
	
	public boolean execute(String className,HashMap inputMap,DataControllerRequest request,Result result)throws ConnectorInitializationException, ConnectorException {
		if(isDebug){
			logger.debug("PreProcessor Service Called");
		}
		boolean valid = false;
		DataPreProcessor dataPreProcessor = getService(className);
		// A missing processor raises code 8018 instead of returning false, so the caller can tell
		// it apart from a failed check.
		if(dataPreProcessor == null){
			logger.error("MW8108: Unable to instantiate object for classname:"+className);
			throw new ConnectorException("PreProcessor", "8018",
					"Unable to instantiate Object.");
		}
		Object resultObj = null;
		try {
			// Any exception thrown by the processor becomes code 8004, and the original is only
			// passed to maskTrace for logging.
			valid = dataPreProcessor.execute(inputMap,request,result);
		} catch (Exception ex) {
			MiddlewareUtils.maskTrace("MW8004: Error occurred while invoking the pre processor.", ex);
			throw new ConnectorException("PreProcessor", "8004", "Error occurred while invoking the pre processor.");
		}
		return valid;
	}
	/**
	 * Synchronized on the single instance, which guards the static cache for both the lookup here
	 * and the insert made in getServicefromFactory.
	 */
	private synchronized DataPreProcessor getService(String className) {
		DataPreProcessor dataPreProcessor = null;
		if (serviceMap.containsKey(className)) {
			dataPreProcessor = serviceMap.get(className);
		}else{
			dataPreProcessor = getServicefromFactory(className);
		}
		return dataPreProcessor;
	}
	private DataPreProcessor getServicefromFactory(String className) {
		DataPreProcessorFactory jsf = DataPreProcessorFactory.getInstance();
		DataPreProcessor dataPreProcessor = jsf.getService(className);
		if (dataPreProcessor != null) {
			serviceMap.put(className, dataPreProcessor);
		} else {
			logger.error(className+ ": Class Not Found in library PATH");
		}
		return dataPreProcessor;
	}
}
