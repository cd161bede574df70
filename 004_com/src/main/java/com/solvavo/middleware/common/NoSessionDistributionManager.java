package com.solvavo.middleware.common;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.core.request.AbstractRequestWrapper;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * @see BaseSessionManager
 */
public final class NoSessionDistributionManager implements BaseSessionManager {
    private static final Logger LOGGER = Logger.getLogger(NoSessionDistributionManager.class);

    /**
     * Single shared instance. The private constructor prevents others from being created.
     */
    private static final BaseSessionManager INSTANCE = new NoSessionDistributionManager();

    public static BaseSessionManager getInstance() {
        // This message is logged on every getInstance call, not once.
        LOGGER.D().debugLog(Logger.T, "Session is not distributed");
        return INSTANCE;
    }

    private NoSessionDistributionManager() {
    }

    /**
     * Not implemented; only logs a debug message.
     * 
     * @param httpServletRequest
     */
    public void recreateCache(HttpServletRequest httpServletRequest) {
        LOGGER.D().debugLog(Logger.T, "Umimplemented method for Http Sessions Management");
    }

    /**
     * Not implemented; only logs a debug message.
     * 
     * @param abstractRequestWrapper
     * @return always true.
     */
    public boolean entry(AbstractRequestWrapper abstractRequestWrapper) {
        LOGGER.D().debugLog(Logger.T, "Umimplemented method for Http Sessions Management");
        // Always allows entry, since there is no session bookkeeping to check.
        return true;
    }

    /**
     * Not implemented; only logs a debug message.
     * 
     * @param abstractRequestWrapper
     * @param abstractResponseWrapper
     */
    @Override
    public void exit(AbstractRequestWrapper abstractRequestWrapper, AbstractResponseWrapper abstractResponseWrapper) {
        LOGGER.D().debugLog(Logger.T, "Umimplemented method for Http Sessions Management");
    }

    /**
     * Adds the id of the request's existing session, if any, to the diagnostic context.
     * 
     */
    @Override
    public void appendSessionID(ServletRequest request) {
        // getSession(false) never creates a session. Requests without one add nothing to the
        // diagnostic context.
        HttpSession session = ((HttpServletRequest)request).getSession(false);
        if (session != null) {
            // The id is supplied lazily through a method reference and is read only when the
            // helper asks for it.
            DiagnosticContextHelper.logCustomDiagnosticContext("SESSIONID", session::getId);
        }
    }

}
