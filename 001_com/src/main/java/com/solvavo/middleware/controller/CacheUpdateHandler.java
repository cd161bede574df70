/*
 * Callback for a cache key: updateCache refreshes it and may fail, while doNotUpdate declines the
 * refresh.
 */
package com.solvavo.middleware.controller;

import com.solvavo.middleware.tenant.TenantException;

import java.sql.SQLException;

public interface CacheUpdateHandler {
	
	public void updateCache(String key) throws TenantException,SQLException;
	
	public void doNotUpdate(String key);

	
}
