/*
 * Routes object-service URIs to their builder and validator, and prepares the request context for
 * them. prepareRequestContext runs the generic preparation from the parent class before the
 * object-service step, so that step can use values the parent has already set.
 */
package com.solvavo.middleware.request.builder;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.request.validator.ObjectServiceRequestValidator;
import com.solvavo.middleware.request.validator.RequestValidator;

import javax.servlet.http.HttpServletRequest;

public class ObjectServiceUriContext extends UriContext {

    private static final Logger LOGGER = Logger.getLogger(ObjectServiceUriContext.class);

    public ObjectServiceUriContext(final String[] uriParams) {
	super(uriParams);
    }

    @Override
    public RequestBuilder getBuilder() {
	// A new builder instance is created on every call.
	return new ObjectServiceRequestBuilder();
    }

    @Override
    public RequestValidator getRequestValidator(final RequestContext context) {
	return new ObjectServiceRequestValidator();
    }

    @Override
    public void prepareRequestContext(HttpServletRequest httpServletRequest, RequestContext requestContext) {
	LOGGER.D().debugLog(Logger.T, "Inside prepareRequestContext method of ObjectServiceUriContext class");
	super.prepareRequestContext(httpServletRequest, requestContext);
	prepareRequestContextForObjectService(httpServletRequest, requestContext);
    }
}
