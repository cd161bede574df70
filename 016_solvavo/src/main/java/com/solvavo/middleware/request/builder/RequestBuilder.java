/*
 * Fluent builder contract for RequestData. Each with call supplies one request input and returns a
 * builder for chaining, and build produces the result once the inputs are set.
 */
package com.solvavo.middleware.request.builder;

import com.solvavo.commons.xss.XSSValidator;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.request.parser.RequestData;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface RequestBuilder {
	
	/**
	 * with HttpServlet Request
	 */
	public RequestBuilder with(HttpServletRequest httpServletRequest);
	
	/**
	 * with HttpServlet Response
	 */
	public RequestBuilder with(HttpServletResponse httpServletResponse);
	
	/**
	 * with XSS validator
	 */
	public RequestBuilder with(XSSValidator xssValidator);

    /**
     * Supplies the RequestContext used for the build.
     */
    public RequestBuilder with(RequestContext requestContext);

	/**
	 * Declared to throw Exception, so callers must handle any checked exception,
	 * MiddlewareException included.
	 */
	public RequestData build() throws MiddlewareException, Exception;

}
