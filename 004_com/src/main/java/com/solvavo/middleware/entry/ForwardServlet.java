/*
 * Handles a POST by wrapping the request and response, building a forward URL from the appID and
 * serviceID parameters, and dispatching both wrappers to that URL within the same servlet context.
 * If the dispatch fails, the error is logged and RequestForwardUtils writes an error response
 * through the response wrapper.
 */
package com.solvavo.middleware.entry;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.common.KHttpServletRequestWrapper;
import com.solvavo.middleware.common.KHttpServletResponseWrapper;
import com.solvavo.middleware.entry.utils.RequestForwardUtils;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ForwardServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = Logger.getLogger(ForwardServlet.class);

	public ForwardServlet() {
		super();
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response)  throws ServletException, IOException {
		LOGGER.D().debugLog(Logger.T, "Inside forward servlet.");

		// Get the request wrapper and response wrapper
		KHttpServletRequestWrapper requestWrapper = KHttpServletRequestWrapper.getKHttpServletRequestWrapper(request, false);
		KHttpServletResponseWrapper responseWrapper = KHttpServletResponseWrapper.getKHttpServletResponseWrapper(response);

		// Get forward url
		String appId = requestWrapper.getParameter("appID");
		String serviceId = requestWrapper.getParameter("serviceID");
		// The URL is built outside the try block, so an exception thrown while building it leaves
		// doPost instead of producing the error response below.
		String forwardURL = RequestForwardUtils.getForwardingURL(appId, serviceId);
		try {
			LOGGER.D().debugLog(Logger.T, "Forwarding url : [{}]", forwardURL);

			// If the container cannot resolve the path, getRequestDispatcher returns null, and the
			// forward call then fails inside this try block.
			RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(forwardURL);
			dispatcher.forward(requestWrapper, responseWrapper);
		} catch (Exception e) {
			// Write the error message directly to the response wrapper
			LOGGER.E().errorLog(Logger.T, "Unable to forward the request with URL : [{}]", forwardURL);
			LOGGER.E().errorLog(Logger.T, "{}", e);
			// The error response goes through the same response wrapper that would have been
			// forwarded.
			RequestForwardUtils.flushErrorResponse(responseWrapper, forwardURL);
		}

		LOGGER.D().debugLog(Logger.T, "Exit forward servlet.");
	}
}
