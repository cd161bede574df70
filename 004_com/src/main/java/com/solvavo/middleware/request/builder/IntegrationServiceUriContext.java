/*
 * Routes integration-service URIs. It supplies the integration request builder and validator,
 * reports "Integration" as the identity resource service type, and takes the service id from the
 * second URI segment.
 */
package com.solvavo.middleware.request.builder;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.request.validator.IntegrationRequestValidator;
import com.solvavo.middleware.request.validator.RequestValidator;

import javax.servlet.http.HttpServletRequest;

public class IntegrationServiceUriContext extends UriContext {
	private static final Logger LOGGER = Logger.getLogger(IntegrationServiceUriContext.class);

	public IntegrationServiceUriContext(String[] uriParams) {
		super(uriParams);
	}

	@Override
	public RequestBuilder getBuilder() {
		return new IntegrationServiceRequestBuilder();
	}

	@Override
	public RequestValidator getRequestValidator(RequestContext requestContext) {
		return new IntegrationRequestValidator();
	}

	@Override
	public String getIdentityResourceServiceType() {
		return "Integration";
	}

	@Override
	public void prepareRequestContext(HttpServletRequest httpServletRequest, RequestContext requestContext) {
		LOGGER.D().debugLog(Logger.T, "Inside prepareRequestContext method of IntegrationServiceUriContext class");
		super.prepareRequestContext(httpServletRequest, requestContext);
		// For example, params {"app", "svc"} set the service id to "svc". A single param sets it
		// to null after the superclass has prepared the context.
		requestContext.setServiceId(getUriParams().length > 1 ? getUriParams()[1] : null);
	}
}
