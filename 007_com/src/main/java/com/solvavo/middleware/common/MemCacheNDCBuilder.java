/*
 * Adds SESSIONID to the NDC as the hash code of the request attribute cacheid, unless SESSIONID is
 * in the do-not-log list.
 */
package com.solvavo.middleware.common;

import javax.servlet.ServletRequest;

public class MemCacheNDCBuilder extends AbstractNDCBuilder {

	@Override
	public void appendSessionID(ServletRequest request, StringBuilder buf) {
		if (!MiddlewareValidationListener.getDoNotLogList().contains("SESSIONID")) {
			appendValue(buf, "SESSIONID", request.getAttribute("cacheid").hashCode());
		}
	}
}
