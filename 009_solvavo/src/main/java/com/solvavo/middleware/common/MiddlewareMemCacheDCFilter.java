/*
 * Servlet filter that, once init has stored an NDC builder, wraps each request and response in
 * KHttpServletRequestWrapper and KHttpServletResponseWrapper and brackets the rest of the chain
 * with the session manager's entry and exit calls. Before the chain runs it pushes a log4j NDC
 * string built from the wrapped request and runs a session-count license check. Afterwards it logs
 * the elapsed time through LogService or LogThinClientService. init must run before doFilter:
 * until then filterConfig is null and every request returns at once without reaching the chain,
 * and destroy returns the filter to that state.
 */
package com.solvavo.middleware.common;

import com.solvavo.middleware.connectors.logservice.LogService;
import com.solvavo.middleware.connectors.logservice.LogThinClientService;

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
import org.apache.log4j.NDC;

/**
 *
 *
 * This class is responsible to
 * <br> Filter the incoming HTTP Servlet request
 * <br> Add NDC based on the NDC Builder specified in the web.xml
 * <br> Provide a mechanism to put the session into memcache
 */
public class MiddlewareMemCacheDCFilter implements Filter {
    private static final Logger logger = Logger
            .getLogger(MiddlewareMemCacheDCFilter.class);

    /**
     * The debug level is read once when the class loads, so changing the log4j level at runtime
     * does not switch these debug messages on or off.
     */
    private static final boolean isDebug = logger.isDebugEnabled();

    /**
     * the filter configuration object
     */
    private FilterConfig filterConfig = null;
    /**
     * the builder to create the NDC
     */
    private NDCBuilder ndcBuilder = null;

    /**
     * Empty constructor
     */
    public MiddlewareMemCacheDCFilter() {
    }

    /**
     * Destroy method releases the resources of the filter
     */
    public void destroy() {
        // With the config cleared, any later doFilter call returns at the null check without
        // calling the chain.
        this.filterConfig = null;
    }

    /**
     * This method builds the Request context with the configured NDC builder
     * and pushes it to the NDC for the duration of the request.
     *
     * @param request  Servlet Request
     * @param response Servlet response
     * @param chain    the filter chain
     * @throws IOException
     * @throws ServletException
     */
    public void doFilter(ServletRequest request, ServletResponse response,
                         FilterChain chain) throws IOException, ServletException {
        // Requests arriving before init or after destroy go no further: the method returns without
        // calling chain.doFilter.
        if (this.filterConfig == null) {
            return;
        }
        if (isDebug) {
            logger.debug("***********port at Entry Point:" + request.getServerPort());
        }

        // UTF-8 is only a default for requests that name no charset, and it has to be set before
        // any parameter is read, because the servlet container fixes the encoding on the first
        // read.
        if (request.getCharacterEncoding() == null) {
            request.setCharacterEncoding("UTF-8");
        }

        // Without a builder the request is not passed down the chain at all; only the error below
        // is logged.
        if (this.ndcBuilder != null) {
            // The elapsed milliseconds handed to the log services in the finally block are
            // measured from here, so they include session entry, the license check and the whole
            // downstream chain.
            long startTime = System.currentTimeMillis();
            // An existing wrapper from an earlier filter is reused so wrappers are not nested;
            // otherwise the request is cast to HttpServletRequest to build a new one.
            KHttpServletRequestWrapper requestWrapper = (request instanceof KHttpServletRequestWrapper) ? (KHttpServletRequestWrapper) request :
                                                        new KHttpServletRequestWrapper(
                                                                (HttpServletRequest) request);
            KHttpServletResponseWrapper responseWrapper = (response instanceof KHttpServletResponseWrapper) ? (KHttpServletResponseWrapper) response :
                                                        new KHttpServletResponseWrapper(
                                                                (HttpServletResponse) response);
            // The wrappers are cross-linked before the session manager sees them, so either one
            // can be reached from the other.
            responseWrapper.setRequest(requestWrapper);
            requestWrapper.setResponse(responseWrapper);
            // entry and the exit call in the finally block form a pair on the same manager and
            // wrapper; exit runs even when the chain throws.
            BaseSessionManager sessionManager = SessionManager.getInstance();
            sessionManager.entry(requestWrapper);
            // getSession(false) never creates a session, so SESSIONID is set only when the request
            // already has one.
            HttpSession session = requestWrapper.getSession(false);
            if (session != null) {
                requestWrapper.setAttribute("SESSIONID", session.getId());
            }
            // The NDC string goes onto log4j's per-thread stack, so every log line written on this
            // thread while the chain runs carries it.
            String ndc = this.ndcBuilder.buildNDC(requestWrapper);
            if (isDebug) {
                logger.debug("***********NDC Context:" + ndc);
            }
            NDC.push(ndc);
            // A maxSessions of -1 skips the session count. For any other value, a false result
            // from SessionCounter.sessionCreated logs the error and marks the license invalid for
            // the whole application through MiddlewareValidationListener. Neither this branch nor
            // the invalid-license log below keeps the request from going down the chain.
            if (LicenseCheckTask.maxSessions != -1
                && !SessionCounter.sessionCreated(requestWrapper)) {
                logger.error(
                        "Unable to serve any requests as the maximum number of sessions have been exceeded. Please"
                                       + " contact your System Administrator or renew you license.");
                MiddlewareValidationListener.setValidLicense(false);
            }
            if (!MiddlewareValidationListener.isValidLicense()) {
                logger.error(
                        "Server licence found invalid. Please contact your System Administrator");
            }


            // The finally block runs exit, logging, NDC cleanup and wrapper cleanup even when the
            // chain throws; the exception still propagates after these steps.
            try {
                chain.doFilter(requestWrapper, responseWrapper);
            } finally {
                // Each step has its own try, so an Exception from session exit or from logging is
                // only logged and cannot skip the NDC pop and cleanup that follow.
                try {
                    sessionManager.exit(requestWrapper, responseWrapper);
                } catch (Exception e) {
                    logger.error("Error while trying to exit memcache session.");
                }
                try {
                    // Only a channel parameter exactly equal to "rc" selects the rich-client log;
                    // any other value, or no parameter, goes to the thin-client log. For example,
                    // a request that started at 1000 ms and ends at 1250 ms is logged with 250.
                    if ("rc".equals(requestWrapper.getParameter("channel"))) {
                        LogService.logRichClientDetails(requestWrapper, System.currentTimeMillis() - startTime);
                    } else {
                        LogThinClientService.logThinClientDetails(requestWrapper, System.currentTimeMillis() - startTime);
                    }
                } catch (Exception e) {
                    logger.error("Error while performing log service.");
                }

                // pop removes this request's context, and remove then drops the thread's NDC
                // stack, so a pooled thread does not carry it into the next request.
                NDC.pop();
                NDC.remove();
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
     * This method is responsible for initializing the NDCBuilder
     * This method loads the NDCBuilder as specified in the configuration in the
     * DCFilter in web.xml
     *
     * @param filterConfig The filter configuration object
     */
    public void init(FilterConfig filterConfig) throws ServletException {
        this.filterConfig = filterConfig;
        // The builder class is named by the NDCBuilderClassName init parameter and is loaded
        // through the current thread's context class loader.
        String initClass = filterConfig.getInitParameter("NDCBuilderClassName");
        NDCBuilder handler = null;
        if (initClass != null) {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (isDebug) {
                logger.debug("Loading NDC Builder class  " + initClass);
            }
            try {
                // The class needs an accessible no-argument constructor; instantiation, access and
                // lookup failures are logged and leave handler null.
                Class clz = loader.loadClass(initClass);
                handler = (NDCBuilder) clz.newInstance();
            } catch (InstantiationException ex) {
                logger.error("Error while instantiating the NDC builder class: " +
                             ex.getMessage());
            } catch (IllegalAccessException ex) {
                logger.error(
                        "Access exception while instantiating the NDC builder class: " +
                        ex.getMessage());
            } catch (ClassNotFoundException e) {
                logger.error("Unable to locate the NDC builder class.");
            }
        }
        // Both a missing parameter and any of the caught failures end here, so ndcBuilder is set
        // to AppNDCBuilder instead of staying null.
        if (handler == null) {
            logger.error("Loading default log init handler");
            handler = new AppNDCBuilder();
        }
        this.ndcBuilder = handler;
        if (isDebug) {
            logger.debug("NDC Filter initialized");
        }
    }
}
