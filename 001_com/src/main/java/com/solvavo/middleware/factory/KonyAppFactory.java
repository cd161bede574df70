/*
 * Chooses between memcache-backed and HTTP-session-backed implementations of session management,
 * NDC building and DC filter actions, depending on whether the current environment reports
 * memcache as enabled. Each selector reads the environment flag on every call, so the choice
 * follows the environment at call time rather than being fixed once. Session managers come from
 * their classes' getInstance methods, while NDC builders and filter actions are constructed here.
 */
package com.solvavo.middleware.factory;

import com.solvavo.middleware.cache.IKonyCache;
import com.solvavo.middleware.common.BaseSessionManager;
import com.solvavo.middleware.common.HttpDCFilterAction;
import com.solvavo.middleware.common.HttpNDCBuilder;
import com.solvavo.middleware.common.HttpSessionManager;
import com.solvavo.middleware.common.IKonyDCFilterAction;
import com.solvavo.middleware.common.MemCacheDCFilterAction;
import com.solvavo.middleware.common.MemCacheNDCBuilder;
import com.solvavo.middleware.common.MemCacheSessionManager;
import com.solvavo.middleware.common.NDCBuilder;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.registry.impl.KonyAppCache;

import org.apache.log4j.Logger;

public class KonyAppFactory {

    private static final Logger LOGGER = Logger.getLogger(KonyAppFactory.class);

    /**
     * Returns a new cache object on each call; the synchronization only serializes callers and
     * does not make the returned instance shared.
     */
    @Deprecated
    public static synchronized IKonyCache getKonyCacheInstance() {

        LOGGER.debug("HashMap Cache instance is created for service loading...");

        return new KonyAppCache();

    }

    /**
     * Returns the memcache session manager when memcache is enabled, otherwise the HTTP session
     * manager; both come from getInstance rather than being constructed here.
     */
    public static BaseSessionManager getSessionManagerInstance() {

        BaseSessionManager sessionManager = null;
        if (EnvironmentFactory.getEnvironment().isMemCacheEnabled()) {

            LOGGER.debug("Memcache is Enabled and Memcache Session Management instance is created");
            sessionManager = MemCacheSessionManager.getInstance();

        } else {
            LOGGER.debug("Http Session Management is Enabled");
            sessionManager = HttpSessionManager.getInstance();

        }
        return sessionManager;
    }

    /**
     * Builds a new builder on each call, so callers never share a builder instance.
     */
    public static NDCBuilder getNDCBuilder() {

        NDCBuilder ndcBuilder = null;
        if (EnvironmentFactory.getEnvironment().isMemCacheEnabled()) {

            LOGGER.debug("Memcache is Enabled and Memcache Session Management instance is created");

            ndcBuilder = new MemCacheNDCBuilder();

        } else {
            LOGGER.debug("Http Session Management is Enabled");
            ndcBuilder = new HttpNDCBuilder();
        }
        return ndcBuilder;
    }

    /**
     * Uses the same memcache-or-HTTP test as the other selectors and builds a new filter action
     * per call.
     */
    public static IKonyDCFilterAction getDCFilterAction() {
        IKonyDCFilterAction dcFilter = null;
        if (EnvironmentFactory.getEnvironment().isMemCacheEnabled()) {
            LOGGER.debug("Memcache is Enabled and Memcache Session Management instance is created");
            dcFilter = new MemCacheDCFilterAction();
        } else {
            LOGGER.debug("Http Session Management is Enabled");
            dcFilter = new HttpDCFilterAction();
        }
        return dcFilter;

    }

}
