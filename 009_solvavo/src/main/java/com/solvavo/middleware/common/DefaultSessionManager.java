/*
 * Provides one process-wide session manager backed by an in-memory map. getInstance creates it
 * lazily under the class lock into the inherited sessionManager field, and the constructor
 * installs MapCacheImpl as the inherited cacheWrapper.
 */
package com.solvavo.middleware.common;

import com.solvavo.middleware.cache.CacheInterface;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class DefaultSessionManager extends BaseSessionManager {
	
	static final Logger logger = Logger.getLogger(DefaultSessionManager.class);

	public static final String NODE_NUM="node.no";
	public static final String SESSION_ISNEW="session.isnew";

	public static final String TRUE="true";
	public static final String FALSE="false";
	public static final String NIL="nil";


	private DefaultSessionManager(){
		cacheWrapper = new MapCacheImpl();
	}

	public static synchronized BaseSessionManager getInstance(){
		if (sessionManager == null) {
			sessionManager = new DefaultSessionManager();
		}
		return sessionManager;
	}
	
	/**
	 * store ignores lifetimeinsecs, so entries stay until deleted; store and delete always return
	 * true.
	 */
	private class MapCacheImpl implements CacheInterface{
		private Map cMap=Collections.synchronizedMap(new HashMap());
		public Object retrieve(String key) {
			return cMap.get(key);
		}
		public boolean store(String key, Object storableobject, int lifetimeinsecs) {
			cMap.put(key, storableobject);
			return true;
		}
		public boolean delete(String key){
			cMap.remove(key);
			return true;
		}
	
	}

}
