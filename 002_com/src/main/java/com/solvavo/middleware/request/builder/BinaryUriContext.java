/*
 * Chooses the default operation for binary URIs. With more than two URI parameters it uses the
 * OperationsUriContext rule; otherwise it maps the request's HTTP method to a binary operation
 * name.
 */
package com.solvavo.middleware.request.builder;

import com.solvavo.middleware.appservices.common.constants.OperationEnum;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BinaryUriContext extends OperationsUriContext {
	private static final Logger LOGGER = LogManager.getLogger(BinaryUriContext.class);
	public BinaryUriContext(String[] uriParams) {
		super(uriParams);

	}

	@Override
	public void setDefaultOperation(RequestContext requestContext) {
		LOGGER.debug("Inside setDefaultOperation()");
		// For example, params of length 3 follow the parent rule, while length 2 or fewer use the
		// method mapping.
		if (getUriParams().length > 2) {
			super.setDefaultOperation(requestContext);
		} else {
			requestContext.setDefaultOperation(OperationEnum
					.getBinaryOperationByHttpmethod(requestContext.getRequestedMethod()).getOperationName());
		}

	}
}
