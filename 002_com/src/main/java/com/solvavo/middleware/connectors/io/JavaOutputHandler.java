/*
 * Adds opstatus and httpStatusCode of 0 to the result a Java service built, but only where they
 * are not already set. It does not call super, so the inherited status-code pattern check is not
 * run.
 */
package com.solvavo.middleware.connectors.io;

import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.registry.vo.Service;

public class JavaOutputHandler extends BaseOutputHandler {

	@Override
	public void processOutput(Service service, DataControllerRequest request,
			DataControllerResponse response, Result result)
			throws ConnectorException {

		if(result.getParamByName("opstatus") == null) { result.addOpstatusParam(0); }
		if(result.getParamByName("httpStatusCode") == null) {result.addHttpStatusCodeParam(0);}
		
	}

}
