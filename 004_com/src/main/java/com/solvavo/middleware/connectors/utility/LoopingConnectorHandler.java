/*
 * Logs each parameter name and value of a looped service request at debug level, tagged with the
 * iteration number; Enumerations.forEach pairs each name with the value from getParameter.
 */
package com.solvavo.middleware.connectors.utility;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.utilities.Enumerations;

public final class LoopingConnectorHandler {
	
	private LoopingConnectorHandler() {
	}

	public static void logRequestParamsOfService(DataControllerRequest loopRequest, int iteration, Logger logger) {

		Enumerations.forEach(loopRequest.getParameterNames(), loopRequest::getParameter, (key, value) -> {
			// Log the request information
			logger.D().debugLog(Logger.T, "The Request Key for iteration " + iteration + " is " + key + " with value: " + value);
		});

	}

}
