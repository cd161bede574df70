package com.solvavo.middleware.cache;

/**
 * This is an interface that can interact with various cache implementations.
 * We can implement this for ehcache or memcache etc.
 */
public interface IKonyCache {
	/**
	 * Stores the value with an expiry given in seconds; the two-argument form takes no expiry.
	 */
	void put(String key, Object value, int seconds);
	void put(String key, Object value);
	Object get(String key);
	/**
	 * Returns whether an entry was removed.
	 */
	boolean remove(String key);
	void shutdown();
}
