/*
 * Keeps three in-memory maps that a ModifiableAppCache needs: the last timestamp for each app
 * version, diff results for each app version ordered by creation time, and shared assets grouped
 * by type and then by name. Subclasses inherit these maps and add caches of their own. A diff
 * lookup for a given time returns the result stored at that time, or else the next later one.
 */
package com.solvavo.middleware.registry.impl;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.registry.ModifiableAppCache;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public abstract class AbstractAppCache implements ModifiableAppCache {

	private final Map<AppVersion, Timestamp> appTimestampCache = new HashMap<AppVersion, Timestamp>();
	/**
	 * The outer LinkedHashMap keeps app versions in the order they were first added. The inner
	 * TreeMap sorts results by timestamp, which the higherEntry lookup in getAppDiffResult depends
	 * on.
	 */
	private final Map<AppVersion, TreeMap<Timestamp, String>> appDiffTimestampCache = new LinkedHashMap<AppVersion, TreeMap<Timestamp, String>>();
	private final Map<String, Map<String, Object>> sharedAssetsCache = new HashMap<String, Map<String, Object>>();

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.solvavo.middleware.registry.AppCache#putAppDiffResult(com.solvavo
	 * .commons.vo.AppVersion, java.sql.Timestamp, java.lang.String)
	 */
	@Override
	public void putAppDiffResult(AppVersion appVersion, Timestamp createdTimestamp, String metadataResponse) {
		TreeMap<Timestamp, String> timestampMap = appDiffTimestampCache
				.get(appVersion);
		if (timestampMap == null) {
			timestampMap = new TreeMap<Timestamp, String>();
		}
		// A result with the same timestamp as an existing one replaces it.
		timestampMap.put(createdTimestamp, metadataResponse);
		// This put is needed for a newly created TreeMap. For an existing one it stores the same
		// object again, and the entry keeps its place in the order.
		appDiffTimestampCache.put(appVersion, timestampMap);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.solvavo.middleware.registry.AppCache#getTimestamp(com.solvavo.
	 * commons.vo.AppVersion)
	 */
	@Override
	public Timestamp getTimestamp(AppVersion appVersion) {
		return appTimestampCache.get(appVersion);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.solvavo.middleware.registry.AppCache#getAppDiffResult(com.solvavo
	 * .commons.vo.AppVersion, java.sql.Timestamp)
	 */
	@Override
	public String getAppDiffResult(AppVersion appVersion, Timestamp timestamp) {
		TreeMap<Timestamp, String> timestampMap = appDiffTimestampCache
				.get(appVersion);
		if (timestampMap != null) {
			String metadataResponse = timestampMap.get(timestamp);
			// With entries at times 100 and 200, a request for 150 has no exact match and returns
			// the result at 200, the smallest later key. A request for 250 has no later key and
			// returns null, as does a request for an unknown app version.
			if (metadataResponse == null) {
				if (timestampMap.higherEntry(timestamp) != null) {
					metadataResponse = timestampMap.higherEntry(timestamp)
							.getValue();
					return metadataResponse;
				}
			}
			return metadataResponse;
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.solvavo.middleware.registry.AppCache#putTimestamp(com.solvavo.commons
	 * .vo.AppVersion, java.sql.Timestamp)
	 */
	@Override
	public void putTimestamp(AppVersion appVersion, Timestamp timestamp) {
		appTimestampCache.put(appVersion, timestamp);
	}

	/**
	 * Returns the live map, so changes made through it alter the cache itself.
	 */
	public Map<String, Map<String, Object>> getSharedAssetsCache() {
		return sharedAssetsCache;
	}

	@Override
	public void putSharedAsset(String assetType, String assetName, Object assetValue) {
		// The inner map is created when the first asset of a type arrives. A later asset with the
		// same type and name overwrites the earlier value.
		if (sharedAssetsCache.get(assetType) != null) {
			// already this asset type exist in map
			sharedAssetsCache.get(assetType).put(assetName, assetValue);
		} else {
			Map<String, Object> assetNameValueMap = new HashMap<String, Object>();
			assetNameValueMap.put(assetName, assetValue);
			sharedAssetsCache.put(assetType, assetNameValueMap);
		}

	}

	public Object getSharedAssetByName(String assetType, String assetName){
		return sharedAssetsCache.get(assetType)!=null?sharedAssetsCache.get(assetType).get(assetName):null;
	}
	@Override
	public Map<String, Object> getSharedAssetMapByType(String assetType){
		return sharedAssetsCache.get(assetType);
	}
}
