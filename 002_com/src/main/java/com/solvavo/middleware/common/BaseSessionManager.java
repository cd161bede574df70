/*
 * Contract for session managers that move session state between the HTTP session and a cache.
 * entry and exit bracket each request, and getSessionManager picks the implementation.
 */
package com.solvavo.middleware.common;

import com.solvavo.middleware.cache.CacheUtils;
import com.solvavo.middleware.core.request.AbstractRequestWrapper;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

public interface BaseSessionManager {

    public void recreateCache(HttpServletRequest request);

    public String getCacheID();

    /**
     * Called at the start of a request to restore or create the cache id; exit, called at its end,
     * stores the state back.
     */
    public boolean entry(AbstractRequestWrapper request);

    public void exit(AbstractRequestWrapper request, AbstractResponseWrapper response);

    public Integer getHttpsPortNumber();

    public void setHttpsPortNumber(Integer portNumber);

    public String getNodeNumber();

    public void appendSessionID(ServletRequest request);

    /**
     * The distributed session manager when sessions are distributed (see
     * CacheUtils.isSesionDistributed), the HTTP-session manager otherwise.
     */
    static BaseSessionManager getSessionManager() {
        // The distribution check runs on every call rather than once.
        return CacheUtils.isSesionDistributed() ? SessionDistributionManager.getInstance()
                : NoSessionDistributionManager.getInstance();
    }

}
