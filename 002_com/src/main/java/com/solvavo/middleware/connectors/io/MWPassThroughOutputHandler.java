/*
 * Provides an output handler whose processOutput step does nothing, so it never changes the
 * response or result.
 */
package com.solvavo.middleware.connectors.io;

import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.registry.vo.Service;

public class MWPassThroughOutputHandler extends ServiceOutputHandler {


	@Override
	public void processOutput(Service service, DataControllerRequest request, DataControllerResponse response,
			Result result) throws ConnectorException {
		// Returns at once without reading any argument, so it never throws the declared
		// ConnectorException.
		return;
	}

}
