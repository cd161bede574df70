/*
 * Adds the current HTTP session id to the diagnostic context under "SESSIONID", unless that key is
 * in DO_NOT_LOG_LIST or the request has no session. getSession(false) never creates a session
 * here.
 */
package com.solvavo.middleware.common;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class HttpNDCBuilder extends AbstractNDCBuilder {

	@Override
	public void appendSessionID(ServletRequest request) {
		HttpServletRequest httpReq = (HttpServletRequest) request;
		HttpSession session  = httpReq.getSession(false);

		if (!DO_NOT_LOG_LIST.contains("SESSIONID") && session != null) {
	            appendValue("SESSIONID", session.getId());
	    }
	}
	
}
