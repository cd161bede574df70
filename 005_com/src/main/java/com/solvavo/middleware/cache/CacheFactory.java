package com.solvavo.middleware.cache;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Exposes the single memcache-backed instance; if its static setup throws IOException, the
 * instance stays null until a later getInstance call manages to set it up again.
 */
public class CacheFactory implements CacheInterface {

	private static final Logger logger = Logger.getLogger(CacheFactory.class);
	private static CacheInterface _cacheInterface = null;

	static {
		getInstance();
	}

	private CacheFactory() {

	}

	/**
	 * Returns the wrapper itself, not a CacheFactory, so callers skip this delegating layer.
	 */
	public synchronized static CacheInterface getInstance() {
		if (_cacheInterface == null) {
			try {
				_cacheInterface = MemCacheWrapper.getInstance();
			} catch (IOException e) {
				logger.fatal("Error initializing the cache instance", e);
			}
		}
		return _cacheInterface;
	}

	@Override
	public Object retrieve(String key) {
		return _cacheInterface.retrieve(key);
	}

	@Override
	public boolean store(String key, Object value, int expiryinsec) {
		return _cacheInterface.store(key, value, expiryinsec);
	}

    @Override
	public boolean delete(String key) {
		return _cacheInterface.delete(key);
    }


}
