/*
 * Rejects a backend response whose HTTP status code does not fit a regular expression from the
 * service configuration, and falls back to a default pattern when none is configured. Subclasses
 * reuse the check by calling this method.
 */
package com.solvavo.middleware.connectors.io;

import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.registry.vo.Service;

public abstract class BaseOutputHandler
        implements IServiceOutputHandler {


	/**
	 * Matches every status code. It is protected and not final, so subclasses can replace the
	 * default.
	 */
	protected String defaultValidStatusCodes = ".*";

	public void processOutput(Service service, DataControllerRequest request,
			DataControllerResponse response, Result result)
			throws ConnectorException {

		// check whether the HTTP code is accepted
		String pattern = service.getServiceConfig()
				.getConfigParamValue("valid.httpcode.pattern");
		pattern = (pattern == null) ? defaultValidStatusCodes : pattern;
		String httpCode = String.valueOf(response.getStatusCode());
		// matches needs the whole code string to fit, so a pattern of 2\d\d accepts 200 but
		// rejects 404, which throws.
		if (!httpCode.matches(pattern)) {
			throw new ConnectorException(service.getServiceType(),
					response.getStatusCode(),
					Opstatus.CONNECTOR_BACKEND_HTTP_CODE_MISMATCH,
					service.getId(), response.getStatusCode());
		}

	}

}
