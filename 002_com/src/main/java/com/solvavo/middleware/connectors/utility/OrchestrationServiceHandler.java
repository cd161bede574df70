package com.solvavo.middleware.connectors.utility;

import com.solvavo.middleware.common.CSRIssueLogger;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.ExceptionUtil;
import com.solvavo.middleware.exceptions.Opstatus;

public final class OrchestrationServiceHandler
{

	private OrchestrationServiceHandler()
	{}


	/**
	 * Handles 'ConnectorException' raised by underlying level services/connectors.
	 * 
	 * This method prepares 'Result' object based on 'ResultOnException' attribute set in
	 * 'DataControllerRequest' by underlying level services/connectors, also adds 'opstatus', 'errmsg' to
	 * 'Result' object.
	 * 
	 * @param request
	 * @param ex
	 * @return
	 *         - prepared result with 'opstatus' and error description.
	 */
	public static Result prepareResultOnExceptionForOrchestrationService(DataControllerRequest request,
			ConnectorException ex)
	{
		// Reuses a partial Result that a lower service stored under ResultOnException, clearing
		// the attribute so a later failure on the same request cannot pick it up again.
		Result result = null;
		// generating CSRID.
		String csrID = CSRIssueLogger.generateCSRID();
		// Checking any result object is provided by orchestration services before raising exception.
		if (request.getAttribute("ResultOnException") != null) {
			result = (Result) request.getAttribute("ResultOnException");
			// Removing the attribute once DCR object populated.
			request.setAttribute("ResultOnException", null);

		}
		else {
			result = new Result();
		}

		// The opstatus and errid are always set; the message is added only when error descriptions
		// are enabled.
		result.addOpstatusParam(ex.getOpstatusCode());
		// Adding error description only if it is enabled.
		if (ExceptionUtil.enableErrorDescription()) {
			result.addErrMsgParam(ex.getMessage());
		}
		// errid holds a fresh CSR id for matching this failure with logs.
		result.addStringParam("errid", csrID);

		return result;

	}


	/**
	 * Always marks the result as CONNECTOR_SERVICE_NOT_EXIST, whatever the cause in errorMessage.
	 */
	public static void addFailedOpstatusForOrchestrationService(Result finalResult, String errorMessage)
	{
		finalResult.addOpstatusParam(Opstatus.CONNECTOR_SERVICE_NOT_EXIST.getCode());
		finalResult.addErrMsgParam(errorMessage);

	}
}
