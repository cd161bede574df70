/*
 * Handles POST requests by forwarding them inside the same servlet context to a path built from
 * the appID and serviceID request parameters. The request and response are first replaced with the
 * wrappers that MiddlewareUtils returns, and those wrappers are what the forward passes on.
 * RequestForwardUtils.getForwardingURL builds the path. If getting the dispatcher or forwarding
 * throws, the error is logged and RequestForwardUtils.flushErrorResponse writes a 500 JSON body
 * that names the path.
 */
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

import org.apache.log4j.Logger;

/**
 * Servlet that forwards requests to the URL resolved from appID and serviceID
 */
public class ForwardServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = Logger.getLogger(ForwardServlet.class);

    /**
     * @see HttpServlet#doPost(HttpServletRequest, HttpServletResponse)
     */
    @Override
    protected void doPost(final HttpServletRequest request,
            final HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("Inside forward servlet.");          
        final KHttpServletRequestWrapper requestWrapper = MiddlewareUtils.getKHttpServletRequestWrapper(request, false);
        final KHttpServletResponseWrapper responseWrapper = MiddlewareUtils.getKHttpServletResponseWrapper(response);
        final String appId = requestWrapper.getParameter("appID");
        final String serviceId = requestWrapper.getParameter("serviceID");
        // The result always starts with "/", as getRequestDispatcher needs for a context-relative
        // path. When there is neither a migration entry nor usable IDs, the result is just "/".
        final String forwardURL = RequestForwardUtils.getForwardingURL(appId, serviceId);
        try {
            LOGGER.debug(String.format("Forwarding url : [%s]", forwardURL));
            final RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(forwardURL);
            // The wrappers, not the original objects, go to the target, so the target reads
            // parameters and writes output through them.
            dispatcher.forward(requestWrapper, responseWrapper);
        } catch (Exception e) {
            LOGGER.error(String.format("Unable to forward the request with URL : [%s]", forwardURL), e);
            // Every exception from the try block ends up here, including a null dispatcher for a
            // path the context cannot resolve.
            RequestForwardUtils.flushErrorResponse(responseWrapper, forwardURL);
        }
        LOGGER.debug("Exit forward servlet.");        
    }

}
