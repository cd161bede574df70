/*
 * Keeps one eagerly created instance, returned by getInstance; the private constructor blocks
 * other instances.
 */
package com.solvavo.middleware.common;

public class SessionDistributionManager extends AbstractCacheSessionManager {

    private static BaseSessionManager sessionManager = new SessionDistributionManager();
    
    private SessionDistributionManager() {
        
    }
    
    public static BaseSessionManager getInstance() {
        return sessionManager;
    }

}
