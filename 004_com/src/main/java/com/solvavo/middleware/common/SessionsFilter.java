/*
 * Wraps each request and response for the listed servlets in the middleware wrappers, then
 * brackets the filter chain with the session manager's entry and exit. entry loads or creates the
 * cached session before the chain runs. exit saves it back in a finally block, so it runs even
 * when the chain throws, and its own failures are only logged. The tracing span is stopped on the
 * early-return path and after exit, and the request wrapper is cleaned up last.
 */
package com.solvavo.middleware.common;

import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.temenos.Tracer;
import com.solvavo.middleware.cache.CacheUtils;
import com.solvavo.middleware.core.request.AbstractRequestWrapper;
import com.solvavo.middleware.servlet.filters.IntegrationCustomFilter;
import com.temenos.tracer.TemnSpan;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

@IntegrationCustomFilter(filterOrder = 35,
                         servletNames = { "MWServlet",
                                          "AppServices",
                                          "AppMetadataServices",
                                          "IST",
                                          "healthcheck",
                                          "CMS",
                                          "DeviceLog",
                                          "ClientConfiguration" , "KonyFileService"},
                         defaultFilter = true)
public class SessionsFilter extends AbstractFilter  {
    private static final Logger LOGGER = Logger.getLogger(SessionsFilter.class);

    @Override
    protected void doFilterCore(HttpServletRequest request,
                                HttpServletResponse response,
                                FilterChain chain) throws IOException, ServletException {

        Optional<TemnSpan> span =  Tracer.createSpan(SessionsFilter.class, "doFilterCore");

        final AbstractRequestWrapper requestWrapper = getRequestWrapper(request);
        AbstractResponseWrapper responseWrapper = getResponseWrapper(response);


        // The wrappers are linked both ways so that recreateCache and exit can reach the response
        // from the request to add the cache id cookie. The linking must happen before entry.
        responseWrapper.setRequest(requestWrapper);
        requestWrapper.setResponse(responseWrapper);

        final BaseSessionManager sessionManager = BaseSessionManager.getSessionManager();
        // A false result ends the request here without running the chain or exit.
        if (!sessionManager.entry(requestWrapper)) {
            LOGGER.E().errorLog(Logger.T, "Unable to serve any requests due to previous errors");
            Tracer.stopSpan(span);
            return;
        }
        // This runs after entry because populateSession may have just created the session whose id
        // is recorded.
        setSessionIdIfDistributed(requestWrapper);

        sessionManager.appendSessionID(requestWrapper);

        try {
            chain.doFilter(requestWrapper, responseWrapper);
        } finally {
            try {
                // Errors from exit are logged and swallowed, so they never replace an exception
                // thrown by the chain.
                sessionManager.exit(requestWrapper, responseWrapper);
            } catch (Exception e) {
                LOGGER.E().errorLog(Logger.T, "Error while trying to exit memcache session.", e);
            } finally {
                Tracer.stopSpan(span);
                // Cleanup comes after exit, since exit still reads the wrapper's attributes and
                // session.
                requestWrapper.cleanup();
            }

        }

        // Reached only when neither the chain nor the finally block lets an exception propagate.
        LOGGER.D().debugLog(Logger.T,"Port at exit point: {}" , request.getServerPort());
    }

    private AbstractRequestWrapper getRequestWrapper(HttpServletRequest request) {
        // An existing middleware wrapper is reused and anything else gets a cookie-based wrapper,
        // so the rest of the filter always works on an AbstractRequestWrapper.
        return  request instanceof KHttpServletRequestWrapper ? (KHttpServletRequestWrapper)request : new CookieServletRequestWrapper(request);
    }

    private AbstractResponseWrapper getResponseWrapper(HttpServletResponse response) {
        return response instanceof KHttpServletResponseWrapper ? (KHttpServletResponseWrapper)response : new CookieServletResponseWrapper(response);
    }

    private void setSessionIdIfDistributed(AbstractRequestWrapper requestWrapper) {
        // SESSIONID is set only in distributed mode and only when a session already exists,
        // because getSession(false) never creates one.
        if (CacheUtils.isSesionDistributed()) {
            LOGGER.D().debugLog(Logger.T, "Session is distributed");
            HttpSession session = requestWrapper.getSession(false);
            if (session != null) {
                requestWrapper.setAttribute("SESSIONID", session.getId());
            }
        }
    }
}
