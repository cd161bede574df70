/*
 * Filter action that reuses existing K wrappers or else creates cookie-based wrappers, links
 * request and response to each other, and runs the filter chain between a session manager entry
 * and exit. The pre and post hooks do nothing.
 */
package com.solvavo.middleware.common;

import com.solvavo.middleware.cache.CacheUtils;
import com.solvavo.middleware.core.request.AbstractRequestWrapper;
import com.solvavo.middleware.factory.KonyAppFactory;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KonyDCFilterActionImpl implements IKonyDCFilterAction {

    private static final Logger LOGGER = LogManager.getLogger(KonyDCFilterActionImpl.class);

    @Override
    public void preDCFilterProcessing() {
        // Intentionally empty
    }

    @Override
    public void doChainDCFilter(FilterActionData filterActionData) throws IOException, ServletException {
        ServletRequest request = filterActionData.getRequest();
        ServletResponse response = filterActionData.getResponse();
        FilterChain chain = filterActionData.getChain();
        AbstractRequestWrapper requestWrapper = request instanceof KHttpServletRequestWrapper ? (KHttpServletRequestWrapper) request : new CookieServletRequestWrapper((HttpServletRequest) request);
        AbstractResponseWrapper responseWrapper = response instanceof KHttpServletResponseWrapper ? (KHttpServletResponseWrapper) response : new CookieServletResponseWrapper((HttpServletResponse) response);

        // Links both wrappers to each other before the session manager sees them, so each can
        // reach the other during the chain.
        responseWrapper.setRequest(requestWrapper);
        requestWrapper.setResponse(responseWrapper);
        BaseSessionManager sessionManager = KonyAppFactory.getSessionManagerInstance();
        // When entry returns false the chain is never invoked, so the request gets no response
        // from this filter beyond an error log.
        if (sessionManager.entry(requestWrapper)) {
            if (CacheUtils.isSesionDistributed()) {
                LOGGER.debug("Session is distributed");
                // Passing false means no session is created here; the id is recorded only when one
                // already exists.
                HttpSession session = requestWrapper.getSession(false);
                if (session != null) {
                	requestWrapper.setAttribute("SESSIONID", session.getId());
                }
            }
            sessionManager.appendSessionID(requestWrapper);
            // Exit runs even if the chain throws, and cleanup runs even if exit throws. An
            // exception from exit is logged and swallowed, while one from the chain still
            // propagates.
            try {
                chain.doFilter(requestWrapper, responseWrapper);
            } finally {
                try {
                    sessionManager.exit(requestWrapper, responseWrapper);
                } catch (Exception e) {
                    LOGGER.error("Error while trying to exit memcache session.", e);
                } finally {
                    requestWrapper.cleanup();
                }
            }
            LOGGER.debug("***********port at Exit Point: {}", request.getServerPort());
       } else {
            LOGGER.error("Unable to serve any requests due to previous errors");
        }

    }

    @Override
    public void postDCFilterProcessing() {
        // Intentionally empty
    }

}
