/*
 * Marks a response whose HTTP status falls outside 200–299 with the data adapter service operator
 * error opstatus, both as a result param and as a request attribute, and then hands off to the
 * base output handler.
 */
package com.solvavo.middleware.connectors.dataadapter.swagger;

import com.solvavo.middleware.connectors.dataadapter.DataAdapterOutputHandler;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.registry.vo.Service;

/**
 * Specific Output Handler for Swagger.
 */
public class SwaggerDataAdapterOutputHandler extends DataAdapterOutputHandler {

	@Override
	public void processOutput(Service service, DataControllerRequest request, DataControllerResponse response,
			Result result) throws ConnectorException {
		int statusCode = response.getStatusCode();
		// Both bounds are inclusive, so 200 and 299 pass while 199 or 404 are flagged. The flags
		// are set before super.processOutput runs.
		if (statusCode < 200 || statusCode > 299) {
			// Set Custom Error Opstatus
			result.addOpstatusParam(Opstatus.DATA_ADAPTER_SERVICE_OPERATOR_ERROR.getCode());
			request.setAttribute("opstatus", Opstatus.DATA_ADAPTER_SERVICE_OPERATOR_ERROR.getCodeAsString());
		}
		super.processOutput(service, request, response, result);
	}
}
