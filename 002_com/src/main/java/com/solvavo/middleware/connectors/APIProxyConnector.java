/*
 * A BaseConnector whose input and output handlers are the pass-through types. Each call creates a
 * new handler instance rather than sharing one.
 */
package com.solvavo.middleware.connectors;

import com.solvavo.middleware.connectors.io.IServiceInputHandler;
import com.solvavo.middleware.connectors.io.IServiceOutputHandler;
import com.solvavo.middleware.connectors.io.MWPassThroughInputHandler;
import com.solvavo.middleware.connectors.io.MWPassThroughOutputHandler;

public class APIProxyConnector extends BaseConnector {

	protected IServiceInputHandler getInputHandler() {
		return new MWPassThroughInputHandler();
	}
	
	protected IServiceOutputHandler getOutputHandler() {
		return new MWPassThroughOutputHandler();
	}

}
