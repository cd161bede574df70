/*
 * Wraps each request and response in the K wrapper types, reusing them if they are already
 * wrapped. It rejects a request whose appID or serviceID parameter equals a reserved value by
 * throwing ServletException. Otherwise it passes the wrapped pair down the chain. Every call
 * overwrites the wrapper fields.
 */
package com.solvavo.middleware.common;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class InterceptorFilter implements Filter {

	private String REG_SESSION = "RegisterKonySession";
	private String APP_ID = "admin";

	/**
	 * Hold the wrappers from the most recent doFilter call.
	 */
	KHttpServletRequestWrapper requestWrapper = null;
	KHttpServletResponseWrapper responseWrapper = null;

	public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
			throws IOException, ServletException {

		// An existing wrapper is reused rather than nested; a non-HTTP request fails the cast.
		KHttpServletRequestWrapper currentRequest = (request instanceof KHttpServletRequestWrapper)
				? (KHttpServletRequestWrapper) request
				: new KHttpServletRequestWrapper((HttpServletRequest) request);

		KHttpServletResponseWrapper currentResponse = (response instanceof KHttpServletResponseWrapper)
				? (KHttpServletResponseWrapper) response
				: new KHttpServletResponseWrapper((HttpServletResponse) response);

		requestWrapper = currentRequest;
		responseWrapper = currentResponse;

		try {
			String appId = currentRequest.getParameter("appID");
			// Calling equals on the constant lets a missing parameter (null) pass.
			if (APP_ID.equals(appId))
				throw new Exception(APP_ID
						+ " is reserved key word for kony and will not be allowed as appId, please choose different name.");

			String serviceId = currentRequest.getParameter("serviceID");
			if (REG_SESSION.equals(serviceId))
				throw new Exception(REG_SESSION
						+ " is reserved key word for kony and will not be allowed as serviceid, please choose different name.");
		} catch (Exception e) {
			System.out.println("Exception occurred during request validation " + e);
			// A reserved value stops the request here, so the chain is never invoked.
			throw new ServletException(e.getMessage(), e);
		}

		chain.doFilter(currentRequest, currentResponse);
	}

	public void destroy() {
	}

	public void init(final FilterConfig filterConfig) throws ServletException {

	}
}
