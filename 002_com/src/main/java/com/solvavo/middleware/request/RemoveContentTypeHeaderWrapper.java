/*
 * Hides the Content-Type header from getHeader lookups, matching the name in any letter case, and
 * passes every other header name through.
 */
package com.solvavo.middleware.request;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class RemoveContentTypeHeaderWrapper extends HttpServletRequestWrapper {

	public RemoveContentTypeHeaderWrapper(HttpServletRequest request) {
		super(request);
	}

	@Override
	public String getHeader(String key) {
		if ("Content-Type".equalsIgnoreCase(key)) {
			return null;
		}
		return super.getHeader(key);
	}
}
