package com.solvavo.middleware.common;

import com.solvavo.middleware.cache.CacheInterface;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Default implementation uses a Map to store the session
 * objects in memory.
 */
public class DefaultSessionManager extends AbstractCacheSessionManager {

	/**
	 * The Constant NODE_NUM.
	 */
	public static final String NODE_NUM = "node.no";

	/**
	 * The Constant SESSION_ISNEW.
	 */
	public static final String SESSION_ISNEW = "session.isnew";

	/**
	 * The TRUE.
	 */
	public static final String TRUE = "true";

	/**
	 * The FALSE.
	 */
	public static final String FALSE = "false";

	/**
	 * The NIL.
	 */
	public static final String NIL = "nil";

	/**
	 * Instantiates the session manager backed by an in-memory map.
	 */
	private DefaultSessionManager() {
		// The in-memory map replaces the external cache, so sessions live only in this JVM and are
		// lost on restart.
		cacheWrapper=new MapCacheImpl();
	}

	/**
	 * This method returns the singleton instance of the
	 * DefaultSessionManager.
	 *
	 * @return the DefaultSessionManager instance
	 */
	public static BaseSessionManager getInstance() {

		// Lazy creation is unsynchronized, so two threads calling this first at the same time can
		// each build an instance.
		if (sessionManager == null) {
			sessionManager = new DefaultSessionManager();
		}
		return sessionManager;
	}

	private class MapCacheImpl implements CacheInterface {
		private final Map<String, Object> cMap = Collections.synchronizedMap(new HashMap<String, Object>());

		@Override
		public Object retrieve(String key) {
			return cMap.get(key);
		}

		@Override
		public boolean store(String key, Object obj, int expSeconds) {
			// expSeconds is ignored, so entries never expire and stay until delete is called;
			// store and delete always report success.
			cMap.put(key, obj);
			return true;
		}

		@Override
		public boolean delete(String key) {
			cMap.remove(key);
			return true;
		}

	}
}
