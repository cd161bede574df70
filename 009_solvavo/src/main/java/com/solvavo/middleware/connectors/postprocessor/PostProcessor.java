/*
 * Looks up a post-processor by class name, runs it on a result and turns every failure into a
 * ConnectorException with its own code. Instances come from DataPostProcessorFactory and are
 * cached per name in a static map, so once the factory returns an instance, that same object
 * serves every later call with that name.
 */
package com.solvavo.middleware.connectors.postprocessor;

import com.solvavo.middleware.common.DataPostProcessor;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.ConnectorInitializationException;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class PostProcessor{
	private static final Logger logger = Logger.getLogger(PostProcessor.class);
	/**
	 * Shared by all callers; both the lookup and the insert happen while holding the lock of the
	 * synchronized getService.
	 */
	private static HashMap<String, DataPostProcessor> serviceMap = new HashMap<String, DataPostProcessor>();
	private static final PostProcessor _postProcessor = new PostProcessor();
	private static final boolean isDebug = logger.isDebugEnabled();
	
	private PostProcessor() {
	}
	public static PostProcessor getInstance() {
		return _postProcessor;
	}
	
	public Result execute(String className,Result results,DataControllerRequest request)throws ConnectorInitializationException, ConnectorException {
		if(isDebug){
			logger.debug("PostProcessor Service Called");
		}
		DataPostProcessor dataPostProcessor = getService(className);
		// Code 8018 means the factory gave no instance for this name.
		if(dataPostProcessor == null){
			logger.error("Unable to create object for classname:"+className);
			throw new ConnectorException("PostProcessor", "8018",
					"Unable to instantiate Object.");
		}
		Object resultObj = null;
		Result newResults = null;
		// Any exception from the processor, checked or unchecked, is logged through maskTrace and
		// replaced by code 8004, so the caller never receives the original exception.
		try {
			resultObj = dataPostProcessor.execute(results,request);
		} catch (Exception ex) {
			MiddlewareUtils.maskTrace("MW8004: Error occurred while invoking the post processor: " + ex.getMessage(), ex);
			throw new ConnectorException("PostProcessor", "8004", "Error occurred while invoking the post processor.");
		}
		try {
			// A returned object that is not a Result raises code 8008, while a null return passes
			// through as null.
			newResults = (Result) resultObj;
		} catch (ClassCastException ex) {
			logger.error("MW8008: Invalid Result object: " + ex.getMessage(), ex);
			throw new ConnectorException("PostProcessor", "8008", "Invalid Result object returned on method invocation.");
		}
		return newResults;
	}
	private synchronized DataPostProcessor getService(String className) {
		DataPostProcessor dataPostProcessor = null;
		if (serviceMap.containsKey(className)) {
			dataPostProcessor = serviceMap.get(className);
		}else{
			dataPostProcessor = getServicefromFactory(className);
		}
		return dataPostProcessor;
	}
	private DataPostProcessor getServicefromFactory(String className) {
		DataPostProcessorFactory jsf = DataPostProcessorFactory.getInstance();
		DataPostProcessor dataPostProcessor = jsf.getService(className);
		// A null from the factory is not cached, so the next call with this name asks the factory
		// again.
		if (dataPostProcessor != null) {
			serviceMap.put(className, dataPostProcessor);
		} else {
			logger.error(className+ ": Class Not Found in library PATH");
		}
		return dataPostProcessor;
	}
}
