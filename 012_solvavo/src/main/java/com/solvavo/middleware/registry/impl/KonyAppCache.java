/*
 * Implements the app cache with plain HashMaps, on top of the timestamp, diff and shared-asset
 * maps inherited from AbstractAppCache. Apps, their configs and their ApplicationMetadata sit in
 * separate maps under the same key, so remove drops the key from all three. Generic items live
 * apart and are cleared only by shutdown. A static field lets one instance be registered and
 * fetched through the deprecated accessors.
 */
package com.solvavo.middleware.registry.impl;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.cache.IKonyCache;
import com.solvavo.middleware.registry.AppCache;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class KonyAppCache extends AbstractAppCache implements IKonyCache,
		AppCache {

	private static final Logger LOGGER = Logger.getLogger(KonyAppCache.class);
	@SuppressWarnings("rawtypes")
	private static AppCache instance;

	private final HashMap<String, Object> genericCache = new HashMap<String, Object>();
	private final HashMap<Object, Object> appCache = new HashMap<Object, Object>();
	private final HashMap<Object, Object> appConfigCache = new HashMap<Object, Object>();
	private final Map<AppVersion, ApplicationMetadata> appMetadataCache = new HashMap<AppVersion, ApplicationMetadata>();


	@SuppressWarnings("rawtypes")
	@Deprecated
	public static AppCache getInstance() {
		return instance;
	}
	@SuppressWarnings("rawtypes")
	@Deprecated
	public static void setInstance(AppCache appCache) {
		instance=appCache;
	}

	@Override
	public void put(Object key, Object object, int duration) {
		// The duration argument is ignored here and in putItem, so entries stay until they are
		// removed or the cache is shut down.
		appCache.put(key, object);
	}

	@Override
	public void put(Object key, Object appData) {
		appCache.put(key, appData);
	}

	@Override
	public Object getItem(String key) {
		return genericCache.get(key);
	}

	@Override
	public void putItem(String key, Object Object, int duration) {
		genericCache.put(key, Object);
	}

	@Override
	public void putItem(String key, Object Object) {
		genericCache.put(key, Object);
	}

	@Override
	public Object get(Object key) {
		return appCache.get(key);
	}

	public Set getAllApps() {
		// Copies the values into a new set, so equal app objects stored under different keys
		// appear only once.
		return new HashSet(appCache.values());
	}

	/**
	 * @return Set<AppVersion>
	 */
	@Override
	public Set<AppVersion> getAllKeys() {
		// Returns the key set view of the metadata map, not a copy, so it changes as metadata is
		// added or removed.
		Set<AppVersion> keyset = appMetadataCache.keySet();
		return keyset;


	}

	@Override
	public boolean remove(Object key) {
		LOGGER.debug("In remove method : " + key);
		// genericCache is left untouched, so items stored with putItem survive the removal of an
		// app.
		appCache.remove(key);
		appConfigCache.remove(key);
		appMetadataCache.remove(key);
		return appCache.containsKey(key) == false;
	}

	public void addAppConfig(Object appId, Object appConfig) {
		// A config is stored only for an app already put into appCache. If put has not been called
		// first, addAppConfig drops the config without any error.
		if (this.appCache.containsKey(appId)) {
			appConfigCache.put(appId, appConfig);
		}
	}

	public Object getAppConfig(Object appId) {
		return appConfigCache.get(appId);
	}

	@Override
	public void shutdown() {
		LOGGER.debug("In shutdown method...");
		// Clears only the maps of this class. The timestamps, diff results and shared assets
		// inherited from AbstractAppCache are kept.
		appCache.clear();
		appConfigCache.clear();
		appMetadataCache.clear();
		genericCache.clear();

	}

	@Override
	public ApplicationMetadata getAppMetadata(AppVersion appVersion) {
		LOGGER.debug("In getAppMetadata(AppVersion appVersion)");
		return appMetadataCache.get(appVersion);
	}

	@Override
	public void addAppMetadata(AppVersion appVersion, ApplicationMetadata appMetadata) {
		LOGGER.debug("in addAppMetadata(AppVersion appVersion, ApplicationMetadata appMetadata)");
		appMetadataCache.put(appVersion, appMetadata);
	}


	/**
	 * A call whose argument has the static type AppVersion resolves to this overload and gets no
	 * return value. Other keys go to remove(Object).
	 */
	@Override
	public void remove(AppVersion appVersion) {
		LOGGER.debug("In remove method : " + appVersion);
		appCache.remove(appVersion);
		appConfigCache.remove(appVersion);
		appMetadataCache.remove(appVersion);
	}

}
