package com.solvavo.middleware.common;

import com.solvavo.middleware.factory.KonyAppFactory;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 *
 *
 * This class is responsible to
 * <br> Filter the incoming HTTP Servlet request
 * <br> Provide a mechanism to put the session into memcache
 */
public class MobileWebMemCacheDCFilter implements Filter {
    private static final Logger logger = Logger
            .getLogger(MemCacheDCFilter.class);

    private static final boolean isDebug = logger.isDebugEnabled();

    /**
     * the filter configuration object
     */
    private FilterConfig filterConfig = null;
    /**
     * the builder to create the NDC; never assigned by this filter
     */
    private NDCBuilder ndcBuilder = null;

    /**
     * Empty constructor
     */
    public MobileWebMemCacheDCFilter() {
    }

    /**
     * Destroy method releases the resources of the filter
     */
    public void destroy() {
        this.filterConfig = null;
    }

    /**
     * This method wraps the request and response, enters and exits the
     * memcache session around the filter chain and checks the license.
     *
     * @param request  Servlet Request
     * @param response Servlet response
     * @param chain    the filter chain
     * @throws IOException
     * @throws ServletException
     */
    public void doFilter(ServletRequest request, ServletResponse response,
                         FilterChain chain) throws IOException, ServletException {
        // Before init or after destroy the request is dropped and the chain is not called.
        if (this.filterConfig == null) {
            return;
        }
        if (isDebug) {
            logger.debug("***********port at Entry Point:" + request.getServerPort());
        }

        // Must run before any parameter is read, since the encoding applies only to a body that
        // has not yet been parsed.
        if (request.getCharacterEncoding() == null) {
            request.setCharacterEncoding("UTF-8");
        }

        if (this.filterConfig != null) {
            // The result is discarded, and no timing is recorded here.
            System.currentTimeMillis();
            KHttpServletRequestWrapper requestWrapper = (request instanceof KHttpServletRequestWrapper) ? (KHttpServletRequestWrapper) request :
                                                        new KHttpServletRequestWrapper(
                                                                (HttpServletRequest) request);
            KHttpServletResponseWrapper responseWrapper = (response instanceof KHttpServletResponseWrapper) ? (KHttpServletResponseWrapper) response :
                                                        new KHttpServletResponseWrapper(
                                                                (HttpServletResponse) response);
            responseWrapper.setRequest(requestWrapper);
            requestWrapper.setResponse(responseWrapper);
            BaseSessionManager sessionManager = KonyAppFactory.getSessionManagerInstance();
            // Session entry must come before getSession(false) so that a session held in memcache
            // is visible.
            sessionManager.entry(requestWrapper);
            HttpSession session = requestWrapper.getSession(false);
            if (session != null) {
                requestWrapper.setAttribute("SESSIONID", session.getId());
            }
            // A maxSessions of -1 turns the limit off. Going over the limit only flags the license
            // as invalid, and the request still goes through.
            if (LicenseCheckTask.maxSessions != -1 && !SessionCounter.sessionCreated(requestWrapper)) {
            	logger.error("Unable to serve any requests as the maximum number of sessions have been exceeded. Please"
            			+ " contact your System Administrator or renew you license.");
            	MiddlewareValidationListener.setValidLicense(false);
            }
            if (!MiddlewareValidationListener.isValidLicense()) {
            	logger.error("Server licence found invalid. Please contact your System Administrator");
            }


            try {
                chain.doFilter(requestWrapper, responseWrapper);
            } finally {
                // Runs even if the chain throws. An exit failure is logged and swallowed so that
                // cleanup still happens.
                try {
                    sessionManager.exit(requestWrapper, responseWrapper);
                } catch (Exception e) {
                    logger.error("Error while trying to exit memcache session.");
                }
                requestWrapper.cleanup();
            }
        } else {
            logger.error(
                    "Unable to create NDC for the Request, no builder configured");
        }
        if (isDebug) {
            logger.debug("***********port at Exit Point:" + request.getServerPort());
        }

    }


    /**
     * Stores the filter configuration.
     *
     * @param filterConfig The filter configuration object
     */
    public void init(FilterConfig filterConfig) throws ServletException {
        this.filterConfig = filterConfig;
    }
}
