/*
 * Static factory that picks collaborators by whether sessions are distributed, as reported by
 * CacheUtils. Distributed setups get SessionDistributionManager and a MemCacheNDCBuilder; all
 * others get NoSessionDistributionManager and an HttpNDCBuilder. The flag is read on every call,
 * so each result follows its current value.
 */
package com.solvavo.middleware.factory;

import com.solvavo.middleware.cache.CacheUtils;
import com.solvavo.middleware.cache.IKonyCache;
import com.solvavo.middleware.common.BaseSessionManager;
import com.solvavo.middleware.common.HttpNDCBuilder;
import com.solvavo.middleware.common.MemCacheNDCBuilder;
import com.solvavo.middleware.common.NDCBuilder;
import com.solvavo.middleware.common.NoSessionDistributionManager;
import com.solvavo.middleware.common.SessionDistributionManager;
import com.solvavo.middleware.registry.impl.KonyAppCache;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KonyAppFactory {
	
	private static final Logger LOGGER = LogManager.getLogger(KonyAppFactory.class);
	
	/**
	 * Returns a new KonyAppCache on every call; the synchronization only serializes concurrent
	 * callers.
	 */
	@Deprecated
	public static synchronized IKonyCache getKonyCacheInstance() {
		LOGGER.debug("HashMap Cache instance is created for service loading...");
		return new KonyAppCache();
	}
	
	/**
	 * The manager comes from each class's getInstance, so repeated calls under the same setting
	 * return whatever that method hands out.
	 */
	public static BaseSessionManager getSessionManagerInstance() {
		BaseSessionManager sessionManager = null;
		if(CacheUtils.isSesionDistributed()) {
			LOGGER.debug("Session is distributed");
			sessionManager = SessionDistributionManager.getInstance();
		} else {
			LOGGER.debug("Session is not distributed");
			sessionManager = NoSessionDistributionManager.getInstance();
		}
		
		return sessionManager;
	}
	
	
	/**
	 * Unlike the session manager, a new builder object is created on every call.
	 */
	public static NDCBuilder getNDCBuilder() {
			NDCBuilder ndcBuilder = null;
		if (CacheUtils.isSesionDistributed()) {
			LOGGER.debug("Session is distributed");
			ndcBuilder = new MemCacheNDCBuilder();
		} else {
			LOGGER.debug("Session is not distributed");
				ndcBuilder = new HttpNDCBuilder();
		}
		
		return ndcBuilder;
	}

}
