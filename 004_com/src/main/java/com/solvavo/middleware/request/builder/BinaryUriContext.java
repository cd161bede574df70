/*
 * URI context for binary operations that always reports itself as binary. When the URI has more
 * than two parameters, the parent class picks the default operation. Otherwise the binary
 * operation mapped to the request's HTTP method is used.
 */
package com.solvavo.middleware.request.builder;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.appservices.common.constants.OperationEnum;

public class BinaryUriContext extends OperationsUriContext {
	private static final Logger LOGGER = Logger.getLogger(BinaryUriContext.class);

	public BinaryUriContext(String[] uriParams) {
		super(uriParams);
	}

	@Override
	public void setDefaultOperation(RequestContext requestContext) {
		LOGGER.D().debugLog(Logger.T, "Inside setDefaultOperation()");
		// More than two URI parameters fall back to the parent class's rule. Otherwise the default
		// comes from the HTTP method.
		if (getUriParams().length > 2) {
			super.setDefaultOperation(requestContext);
		} else {
			requestContext.setDefaultOperation(OperationEnum
					.getBinaryOperationByHttpmethod(requestContext.getRequestedMethod()).getOperationName());
		}
	}

	@Override
	public boolean isBinary() {
		return true;
	}
}
