/*
 * Builds the error Result returned by orchestration services, either from a ProcessorException or
 * from a plain message, using the opstatus and error-message parameters.
 */
package com.solvavo.middleware.connectors.utility;

import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ExceptionUtil;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.exceptions.ProcessorException;

public final class OrchestrationServiceHandler {

	public static Result prepareResultOnExceptionForOrchestrationService(DataControllerRequest request, ProcessorException ex) {
		Result result = null;

		// A Result stored earlier under "ResultOnException" is reused and then cleared from the
		// request, so it is consumed only once.
		if (request.getAttribute("ResultOnException") != null) {
			result = (Result) request.getAttribute("ResultOnException");
			request.setAttribute("ResultOnException", null);
		} else {
			result = new Result();
		}

		result.addOpstatusParam(ex.getOpstatusCode());
		if (ExceptionUtil.enableErrorDescription()) {
			// The exception text is added only when error descriptions are enabled; the opstatus
			// code and errid "1" are always added.
			result.addErrMsgParam(ex.getMessage());
		}
		result.addStringParam("errid", "1");

		return result;
	}

	public static void addFailedOpstatusForOrchestrationService(Result finalResult, String errorMessage) {
		// Always reports CONNECTOR_SERVICE_NOT_EXIST, whatever message is passed in.
		finalResult.addOpstatusParam(Opstatus.CONNECTOR_SERVICE_NOT_EXIST.getCode());
		finalResult.addErrMsgParam(errorMessage);
	}

	private OrchestrationServiceHandler() {};

}
