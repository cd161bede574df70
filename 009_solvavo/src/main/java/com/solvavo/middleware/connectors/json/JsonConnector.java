/*
 * Plugs JSON handling into BaseConnector by supplying a generic ServiceInputHandler for requests
 * and a JSONOutputHandler for responses. Each call builds a fresh handler, so no handler state is
 * shared between calls.
 */
package com.solvavo.middleware.connectors.json;

import com.solvavo.middleware.connectors.BaseConnector;
import com.solvavo.middleware.connectors.io.IServiceInputHandler;
import com.solvavo.middleware.connectors.io.IServiceOutputHandler;
import com.solvavo.middleware.connectors.io.ServiceInputHandler;

import org.apache.log4j.Logger;

public class JsonConnector extends BaseConnector{
	public static final Logger logger = Logger.getLogger(JsonConnector.class);
	public static final boolean isDebug = logger.isDebugEnabled();
	
	protected IServiceInputHandler getInputHandler(){
		return new ServiceInputHandler();
	}
	
	protected IServiceOutputHandler getOutputHandler(){
		return new JSONOutputHandler();
	}

}
