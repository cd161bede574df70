package com.solvavo.middleware.connectors.utility;

import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.utilities.Enumerations;

import org.apache.logging.log4j.Logger;

public final class LoopingConnectorHandler
{

	private LoopingConnectorHandler()
	{}


	/**
	 * Logs Each Request Param of Service For Debug Purpose
	 * 
	 * @param loopRequest
	 *            DataControllerRequest Object
	 * @param iteration
	 *            Iteration Number
	 */
	public static void logRequestParamsOfService(DataControllerRequest loopRequest, int iteration, Logger LOGGER)
	{

		// Debug line per request parameter, tagged with the iteration so looped calls can be told
		// apart.
		Enumerations.forEach(loopRequest.getParameterNames(), loopRequest::getParameter,
				(key, value) -> LOGGER.debug("The Request Key for iteration " + iteration + " is " + key + " with value: "
						+ value));
	}
}
