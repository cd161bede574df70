/*
 * Runs an optional pre-processing check before a connector call, chosen by the "preprocessorname"
 * entry of the config map, and reports whether the call may go on. With no usable name the answer
 * is true; with a name, the named processor's boolean decides.
 */
package com.solvavo.middleware.connectors.preprocessor;

import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.ConnectorInitializationException;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class PreProcessUtils{
	private static final Logger logger = Logger.getLogger(PreProcessUtils.class);
	private static final boolean isDebug = logger.isDebugEnabled();
	
	public static boolean execute(Map config,Map<String, Object> inputMap,DataControllerRequest request,Result result)  throws ConnectorInitializationException, ConnectorException {
		if(isDebug){
			logger.debug("PreProcessUtils Called");
		}
		boolean valid = true;
		String processorName = (String) config.get("preprocessorname");
		if (null != processorName && processorName.trim().length()>0){
			if(isDebug){
				logger.debug("preprocessorname :"+processorName);
			}
			//check for hashmap before calling the pre-processor
			if (inputMap instanceof HashMap) {
				valid = PreProcessor.getInstance().execute(processorName,(HashMap<String, Object>)inputMap,request,result);
			}
		} else {
			if(isDebug){
				logger.debug("preprocessorname is not avaliable and pre processing not required");
			}
		}
		return valid;
	 }
}
