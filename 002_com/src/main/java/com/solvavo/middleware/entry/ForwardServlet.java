package com.solvavo.middleware.entry;

import com.solvavo.middleware.common.KHttpServletRequestWrapper;
import com.solvavo.middleware.common.KHttpServletResponseWrapper;
import com.solvavo.middleware.entry.utils.RequestForwardUtils;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is used to forward the request to internal application service using dispatcher forward method.
 *
 */
public class ForwardServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = LogManager.getLogger(ForwardServlet.class);

	/**
	 * Only POST requests are handled by this servlet.
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		LOGGER.debug("Inside forward servlet.");
		
		// The wrappers are what the dispatcher forwards, so the target service receives these
		// objects rather than the raw container ones.
		KHttpServletRequestWrapper requestWrapper = MiddlewareUtils.getKHttpServletRequestWrapper(request, false);
		KHttpServletResponseWrapper responseWrapper = MiddlewareUtils.getKHttpServletResponseWrapper(response);

		// build forward URL
		String appId = requestWrapper.getParameter("appID");
		String serviceId = requestWrapper.getParameter("serviceID");
		// The target is derived only from the appID and serviceID request parameters. Either one
		// may be null when the parameter is absent.
		String forwardURL = RequestForwardUtils.getForwardingURL(appId, serviceId);

		try {
			// Forward the request
			LOGGER.debug("Forwarding url : [{}]", forwardURL);
			// The servlet API resolves this path against the current context and expects it to
			// begin with "/".
			RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(forwardURL);
			dispatcher.forward(requestWrapper, responseWrapper);

		} catch (Exception e) {
			// Any failure, including a lookup or forward error, is handled here and not rethrown,
			// so the client gets the error response.
			LOGGER.error("Unable to forward the request with URL : [{}]", forwardURL, e);
			// Could not forward the request, so flushing the error response
			RequestForwardUtils.flushErrorResponse(responseWrapper, forwardURL);
		}

		LOGGER.debug("Exit forward servlet.");
	}
}
