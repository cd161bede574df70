/*
 * Runs an optional post-processing step on a connector's result, chosen by the "postprocessorname"
 * entry of the config map. If that entry is null, empty or only whitespace, the incoming result is
 * returned unchanged; otherwise the named processor's output replaces it.
 */
package com.solvavo.middleware.connectors.postprocessor;

import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.ConnectorInitializationException;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class PostProcessUtils{
	private static final Logger logger = Logger.getLogger(PostProcessor.class);
	/**
	 * Read once when the class loads, so later changes to the logger level do not turn these debug
	 * lines on or off.
	 */
	private static final boolean isDebug = logger.isDebugEnabled();
	
	public static Result execute(HashMap config,Result results,DataControllerRequest request)  throws ConnectorInitializationException, ConnectorException {
		if(isDebug){
			logger.debug("PostProcessUtils Called");
		}
		Result newResults = results;
		String processorName = (String) config.get("postprocessorname");
		if (null != processorName && processorName.trim().length()>0){
			if(isDebug){
				logger.debug("postprocessorname :"+processorName);
			}
			newResults = PostProcessor.getInstance().execute(processorName,results, request);
		} else {
			if(isDebug){
				logger.debug("postprocessorname is not avaliable and post processing not required");
			}
		}
		return newResults;
	 }
}
