/*
 * Declares a builder whose with methods each take one request input and return a RequestBuilder
 * for chaining. build() turns those inputs into RequestData. getRequestDataByParsingPayload
 * supplies all five inputs before calling build.
 */
package com.solvavo.middleware.request.builder;

import com.wellato.api.gateway.GatewayException;
import com.solvavo.commons.xss.XSSValidator;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.request.parser.RequestData;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This is a request builder interface
 */
public interface RequestBuilder {
	RequestBuilder with(HttpServletRequest httpServletRequest);
	RequestBuilder with(HttpServletResponse httpServletResponse);
	RequestBuilder with(UriContext uriContext);
	RequestBuilder with(XSSValidator xssValidator);
	RequestBuilder with(RequestContext requestContext);
	RequestData build() throws MiddlewareException, GatewayException, Exception;
}
