package com.solvavo.middleware.registry;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;

import java.sql.Timestamp;
import java.util.Map;
import java.util.Set;

/**
 * Per-tenant cache of application metadata keyed by app version.
 */
public interface AppCache {
	public ApplicationMetadata getAppMetadata(AppVersion appVersion);
	public String getAppDiffResult(AppVersion appVersion, Timestamp fromVersion);
	/**
	 *Returns the keys of all the cached entries.
	 *
	 * @return Key Set
	 */
	public Set<AppVersion> getAllKeys();
	/**
	 * it will remove object from cache.
	 *
	 * @param appVersion
	 */
	public void remove(AppVersion appVersion);
	/**
	 * Returns shared assets of the given type as a name-to-object map.
	 */
	public Map<String,Object> getSharedAssetMapByType(String type);
	/**
	 * get timestamp for given version.
	 *
	 * @param appVersion
	 * @return
	 */
	public Timestamp getTimestamp(AppVersion appVersion);
}
