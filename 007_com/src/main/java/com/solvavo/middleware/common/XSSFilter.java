/*
 * XSS filter variant for integration-service requests. It hands AbstractXSSFilter a
 * KHttpServletRequestWrapper, reusing the request itself when it already is one, so no second
 * wrapper is stacked.
 */
package com.solvavo.middleware.common;

import com.solvavo.middleware.appservices.common.dataaccess.exception.DataAccessException;
import com.solvavo.middleware.exceptions.MiddlewareException;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Integration Service xss filter.
 * 
 */
public class XSSFilter extends AbstractXSSFilter {

	private static final Logger logger = Logger.getLogger(XSSFilter.class);

	@Override
	protected HttpServletRequest getRequestWrapper(HttpServletRequest request)
			throws MiddlewareException, DataAccessException {
		logger.debug("instatiating KHttpServletRequestWrapper for integration xss filter");
		KHttpServletRequestWrapper requestWrapper = (request instanceof KHttpServletRequestWrapper) ? (KHttpServletRequestWrapper) request
				: new KHttpServletRequestWrapper(request);
		return requestWrapper;
	}
}
