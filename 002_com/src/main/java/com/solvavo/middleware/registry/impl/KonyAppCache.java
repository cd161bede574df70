package com.solvavo.middleware.registry.impl;

import com.wellato.mapper.javascript.JavaScriptEngineWrapperFactory;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.cache.IKonyCache;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.Cacheable;
import com.solvavo.middleware.utilities.ConfigUtility;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** 
 * KonyAppCache is the In-memory cache implementation maintained to cache across 
 * <br/>   Application.
 * <br/>   Application configurations
 * <br/>   Application metadata keyed by AppVersion.
 * 
 * It is built on the core JavaScript engine wrapper.
 */
public class KonyAppCache extends AbstractAppCache implements IKonyCache,
		AppCache {
	
	private static final Logger LOGGER = LogManager.getLogger(KonyAppCache.class);
	/**
	 * This instance is for backward compatibility.
	 */
	private static AppCache instance = null;
	
	/**
	 * Generic HashMap for storing key,value pairs. This cache is instance dependant
	 * Not Shareable across the nodes.
	 * 
	 */
	private final HashMap<String, Object> genericCache = new HashMap<String, Object>();
	
	/**
	 * Application Cache for storing Application objects
	 */
	private final HashMap<Object, Object> appCache = new HashMap<Object, Object>();

	/**
	 * Application Configuration cache for storing configurations of App
	 */
	private final HashMap<Object,Object> appConfigCache = new HashMap<Object, Object>();


	/**
	 * Application Metadata for backward compatibility. key is of type AppVersion.
	 */
	private final Map<AppVersion, ApplicationMetadata> appMetadataCache = new HashMap<AppVersion, ApplicationMetadata>();
	
	/**
	 * 
	 * Property name holding the admin database schema name.
	 * 
	 */
	private static final String ADMIN_DB_SCHEMA_NAME = "ADMIN_DB_NAME";

	/**
	 * 
	 * KonyAppCache Constructor invokes super class(i.e. AbstractAppCache) constructor.
	 * 
	 */
	public KonyAppCache() {
		super(JavaScriptEngineWrapperFactory.getCoreJavaScriptEngineWrapper());
	}

	@Deprecated
	public static AppCache getInstance() {
		return instance;
	}

	@Deprecated
	public static void setInstance(Cacheable appCache) {
		// The cast throws ClassCastException when the Cacheable passed in does not implement
		// AppCache.
		KonyAppCache.instance = (AppCache) appCache;
	}

	@Override
	public void put(Object key, Object object, int duration) {
		// The duration argument is ignored; entries stay until removed or shutdown clears the
		// cache.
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
	public void putItem(String key, Object value, int duration) {
		// The duration argument is ignored, so generic items never expire on their own.
		genericCache.put(key, value);
	}

	@Override
	public void putItem(String key, Object value) {
		genericCache.put(key, value);
	}

	@Override
	public Object get(Object key) {
		return appCache.get(key);
	}
	
	/**
	 * This implementation is for backward compatibility.
	 * 
	 */
	public Set getAllApps() {
		// Returns a new set built from the cached values, so equal application objects collapse
		// into one entry.
		return new HashSet<Object>(appCache.values());
	}

	@Override
	public Set<AppVersion> getAllKeys() {
		// Returns the live key set of the metadata map, not a copy, so later adds and removes show
		// through it.
		Set<AppVersion> keyset = appMetadataCache.keySet();
		return keyset;
	}
	
	@Override
	public boolean remove(Object key) {
		LOGGER.debug("In remove method : {}", key);
		appCache.remove(key); 
		appConfigCache.remove(key);
		appMetadataCache.remove(key);
		// The result only reports whether the key left appCache; the config and metadata maps are
		// not checked.
		return !appCache.containsKey(key);
	}
	
	public void addAppConfig(Object appId, Object appConfig) {
		// A config is stored only for an appId already in appCache; for any other id the call does
		// nothing.
		if (appCache.containsKey(appId)) {
			appConfigCache.put(appId, appConfig);
		}
	}
	
	public Object getAppConfig(Object appId) {
		return appConfigCache.get(appId);
	}

	@Override
	public void shutdown() {
		LOGGER.debug("In shutdown method...");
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
	public void addAppMetadata(AppVersion appVersion,ApplicationMetadata appMetadata) {
		// The superclass is updated first, then the local metadata map, so both hold the same
		// entry.
		super.addAppMetadata(appVersion, appMetadata);
		LOGGER.debug("in addAppMetadata(AppVersion appVersion, ApplicationMetadata appMetadata)");
		appMetadataCache.put(appVersion, appMetadata);
	}

	@Override
	public void remove(AppVersion appVersion) {
		// The superclass removal runs first; the same AppVersion is then used as the key in all
		// three local maps.
		super.remove(appVersion);
		LOGGER.debug("Removing appVersion {} from appCache",appVersion);
		appCache.remove(appVersion); 
		appConfigCache.remove(appVersion);
		appMetadataCache.remove(appVersion);
	}

	@Override
	protected String getHighestVersion(String appId) { 
		// Not implemented; always returns null.
		return null;
	}

	@Override
	public String getSchemaName() {
		return ConfigUtility.getProperty(ADMIN_DB_SCHEMA_NAME);
	}
}
