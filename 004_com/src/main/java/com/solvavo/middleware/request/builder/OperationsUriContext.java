/*
 * A variant of the objects URI handling in which the third URI parameter is taken as the default
 * operation, whatever its name.
 */
package com.solvavo.middleware.request.builder;

import com.wellato.mobilefabric.temenos.Logger;

public class OperationsUriContext extends ObjectsUriContext {

    private static final Logger LOGGER = Logger.getLogger(OperationsUriContext.class);

    public OperationsUriContext(final String[] uriParams) {
	super(uriParams);
    }

    @Override
    public void setDefaultOperation(RequestContext requestContext) {
	LOGGER.D().debugLog(Logger.T, "Inside setDefaultOperation()");
	String operationId = getUriParams().length > 2 ? getUriParams()[2] : null;
	// Unlike the parent, this makes no standard-operation check: a third parameter "approve" sets
	// "approve", and with two or fewer parameters null is set.
	requestContext.setDefaultOperation(operationId);
    }
}
