/*
 * Common contract for cache lookup, store with an expiry in seconds, and delete.
 */
package com.solvavo.middleware.cache;

public interface CacheInterface {

	public abstract Object retrieve(String key);

	public abstract boolean store(String key, Object value, int expiryinsec);

	public abstract boolean delete(String key);

}
