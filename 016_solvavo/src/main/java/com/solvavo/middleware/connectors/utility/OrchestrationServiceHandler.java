/*
 * Builds error results for orchestration services. The first method reuses a Result stored on the
 * request under "ResultOnException" or starts a new one. Clearing that attribute means a stored
 * result is consumed only once. It then adds the exception's opstatus, its message when error
 * descriptions are enabled, and errid "1". The second method marks a result as a missing connector
 * service with the given message.
 */
package com.solvavo.middleware.connectors.utility;

import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ExceptionUtil;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.exceptions.ProcessorException;

public final class OrchestrationServiceHandler {

    private OrchestrationServiceHandler() {
    }

    public static Result prepareResultOnExceptionForOrchestrationService(DataControllerRequest request, ProcessorException ex) {
	Result result = null;
	if (request.getAttribute("ResultOnException") != null) {
	    result = (Result) request.getAttribute("ResultOnException");
	    request.setAttribute("ResultOnException", null);
	} else {
	    result = new Result();
	}

	result.addOpstatusParam(ex.getOpstatusCode());
	if (ExceptionUtil.enableErrorDescription()) {
	    result.addErrMsgParam(ex.getMessage());
	}
	result.addStringParam("errid", "1");

	return result;

    }

    public static void addFailedOpstatusForOrchestrationService(Result finalResult, String errorMessage) {
	finalResult.addOpstatusParam(Opstatus.CONNECTOR_SERVICE_NOT_EXIST.getCode());
	finalResult.addErrMsgParam(errorMessage);
    }
}
