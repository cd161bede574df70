/*
 * Tags the diagnostic context with the HTTP session ID, passes the request down the filter chain,
 * then ends the session if the request asked to log out or sign off; the pre and post hooks are
 * empty, so doChainDCFilter does all of it.
 */
package com.solvavo.middleware.common;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class HttpDCFilterAction extends AbstractKonyDCFilterAction {

	private static final Logger LOGGER = Logger.getLogger(HttpDCFilterAction.class);

	private NDCLogMaps logMap = NDCLogMaps.getInstance();

	@Override
	public void preDCFilterProcessing() {
	}

	@Override
	public void postDCFilterProcessing() {
	}

	@Override
	public void doChainDCFilter(FilterActionData filterActionData) throws IOException, ServletException {

		ServletRequest request = filterActionData.getRequest();
		ServletResponse response = filterActionData.getResponse();
		final FilterChain chain = filterActionData.getChain();

		appendSessionID(request);
		chain.doFilter(request, response);

		String logoutorsignoff = (String) request.getParameter("serviceID");
		// Checked only after the chain returns, so the logout or signoff service runs with its
		// session intact; case is ignored and a missing serviceID matches neither value.
		if ("logout".equalsIgnoreCase(logoutorsignoff) || "signoff".equalsIgnoreCase(logoutorsignoff) ){
			LOGGER.debug("At fag end - ServiceID: " + logoutorsignoff);

			HttpSession session = ((HttpServletRequest) request).getSession(false);
			LOGGER.debug("ServiceID: " + logoutorsignoff + " getting the session object");

			if (session != null) {
				LOGGER.debug("ServiceID: " + logoutorsignoff + " invalidating the session");
				session.invalidate();
				session = null;
				LOGGER.debug("Successfully invalidating the session");
			}
		}

	}

	public void appendSessionID(ServletRequest request) {
		HttpSession session = ((HttpServletRequest) request).getSession(false);
		// getSession(false) never creates a session, so nothing is appended when there is none or
		// when SESSIONID is on the do-not-log list.
		if (!logMap.DO_NOT_LOG_LIST.contains("SESSIONID") && session != null)
			AbstractNDCBuilder.appendValue("SESSIONID", session.getId());
	}

}
