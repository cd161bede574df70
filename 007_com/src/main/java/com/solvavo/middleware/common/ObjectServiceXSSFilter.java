/*
 * XSS filter variant for object-service requests. It passes the request to
 * ObjectServiceUtil.getRequestDataByParser and then returns that same request, unwrapped, to
 * AbstractXSSFilter. The helper's MiddlewareException or DataAccessException propagates to the
 * caller.
 */
package com.solvavo.middleware.common;

import com.solvavo.middleware.appservices.common.dataaccess.exception.DataAccessException;
import com.solvavo.middleware.appservices.common.util.ObjectServiceUtil;
import com.solvavo.middleware.exceptions.MiddlewareException;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Objectservice XSS request filter
 */
public class ObjectServiceXSSFilter extends AbstractXSSFilter {

	private static final Logger logger = Logger.getLogger(ObjectServiceXSSFilter.class);

	@Override
	protected HttpServletRequest getRequestWrapper(HttpServletRequest requestWrapper)
			throws MiddlewareException, DataAccessException {
		logger.debug("instatiating RequestParser for ObjextService xss filter");
		ObjectServiceUtil.getRequestDataByParser(requestWrapper);
		return requestWrapper;
	}
}
