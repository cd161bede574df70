/*
 * Singleton session manager for setups without session distribution. entry always admits the
 * request, the cache and node methods only log and return null or nothing, and the HTTPS port is
 * kept in a static field. Its one active behaviour is adding the current session id to the
 * diagnostic context.
 */
package com.solvavo.middleware.common;

import com.solvavo.middleware.core.request.AbstractRequestWrapper;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NoSessionDistributionManager implements BaseSessionManager {
    private static final Logger LOGGER = LogManager.getLogger(NoSessionDistributionManager.class);
    /**
     * Static, so the value set through setHttpsPortNumber is what every caller of
     * getHttpsPortNumber sees; it starts at 0.
     */
    private static Integer https_port = 0;
    /**
     * Created eagerly with the private constructor, so getInstance always returns this one
     * instance.
     */
    private static BaseSessionManager sessionManager = new NoSessionDistributionManager();

    private NoSessionDistributionManager() {

    }

    public static BaseSessionManager getInstance() {
        return sessionManager;
    }

    public void recreateCache(HttpServletRequest httpRequest) {
        LOGGER.debug("Umimplemented method for Http Sessions Management");
    }

    public String getCacheID() {
        LOGGER.debug("Umimplemented method for Http Sessions Management");
        return null;
    }

    /*
     * No lock is acquired here; always returns true
     */
    public boolean entry(AbstractRequestWrapper request) {
        LOGGER.debug("Umimplemented method for Http Sessions Management");
        return true;
    }

    public void exit(AbstractRequestWrapper request, AbstractResponseWrapper response) {
        LOGGER.debug("Umimplemented method for Http Sessions Management");
    }

    public Integer getHttpsPortNumber() {
        LOGGER.debug("Https Port Value : {}", https_port);
        return https_port;
    }

    public void setHttpsPortNumber(Integer httpsPortNo) {
        LOGGER.debug("Setting Https Port Value : {}", httpsPortNo);
        https_port = httpsPortNo;
    }

    public String getNodeNumber() {
        LOGGER.debug("Umimplemented method for Http Sessions Management");
        return null;
    }
    
    /**
     * If the request has a session the session ID will be appended to the diagnostic context, otherwise nothing will happen.
     */
    @Override
    public void appendSessionID(ServletRequest request) {
        // Passing false means no session is created just to log an id.
        final HttpSession session = ((HttpServletRequest) request).getSession(false);
        if(session != null) {
            DiagnosticContextHelper.logCustomDiagnosticContext("SESSIONID", session::getId);
        }
    }
}
