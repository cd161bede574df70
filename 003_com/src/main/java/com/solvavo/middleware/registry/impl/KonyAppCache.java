/*
 * Concrete app cache that adds two maps keyed by app version, one for Application objects and one
 * for ApplicationMetadata, on top of the shared state in its parent. addAppMetadata and remove
 * call the parent first and then update the local maps. A static instance can be set and read
 * through the deprecated accessors.
 */
package com.solvavo.middleware.registry.impl;

import com.wellato.mapper.javascript.JavaScriptEngineWrapperFactory;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.Cacheable;
import com.solvavo.middleware.registry.vo.Application;
import com.solvavo.middleware.utilities.ConfigUtility;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class Creates and Maintains the Application cache at runtime It will have the metadata of all Applications a Server
 * hosts.
 * <p/>
 */

public class KonyAppCache extends AbstractAppCache implements AppCache {

	private static final Logger LOGGER = LogManager.getLogger(KonyAppCache.class);
	private static final String ADMIN_DB_SCHEMA_NAME = "ADMIN_DB_NAME";
	/**
	 * Set only through setInstance, and null until then.
	 */
	private static AppCache instance;
	private final Map<AppVersion, Application> appCache = new HashMap<>();
	private final Map<AppVersion, ApplicationMetadata> appMetadataCache = new HashMap<>();

	public KonyAppCache() {
		super(JavaScriptEngineWrapperFactory.getCoreJavaScriptEngineWrapper());
	}

	@Deprecated
	public static AppCache getInstance() {
		return instance;
	}

	@Deprecated
	public static void setInstance(Cacheable appCache) {
		// The cast throws ClassCastException when the argument is a Cacheable that is not an
		// AppCache.
		instance = (AppCache) appCache;
	}

	public void put(AppVersion appVersion, Application application) {
		appCache.put(appVersion, application);
	}

	public Object get(AppVersion appVersion) {
		return this.appCache.get(appVersion);
	}

	public Set<Application> getAllApps() {
		// A new set, so the caller can change it safely; Application values that are equal under
		// equals collapse into one entry.
		return new HashSet<>(appCache.values());
	}

	@Override
	public Set<AppVersion> getAllKeys() {
		// Keys come from the metadata map, not from the Application map, and are a live view of
		// them.
		return appMetadataCache.keySet();
	}

	public void shutdown() {
		LOGGER.debug("In shutdown method...");
		// Clears only the two maps held here; state kept by the parent class is left in place.
		appCache.clear();
		appMetadataCache.clear();
	}

	@Override
	public ApplicationMetadata getAppMetadata(AppVersion appVersion) {
		LOGGER.debug("In getAppMetadata(AppVersion appVersion)");
		return appMetadataCache.get(appVersion);
	}

	@Override
	public void addAppMetadata(AppVersion appVersion, ApplicationMetadata appMetadata) {
		super.addAppMetadata(appVersion, appMetadata);
		LOGGER.debug("in addAppMetadata(AppVersion appVersion, ApplicationMetadata appMetadata)");
		appMetadataCache.put(appVersion, appMetadata);
	}

	@Override
	public void remove(AppVersion appVersion) {
		super.remove(appVersion);
		LOGGER.debug("Removing appVersion {} from appCache", appVersion);
		appCache.remove(appVersion);
		appMetadataCache.remove(appVersion);
	}

	@Override
	protected String getHighestVersion(String appId) {
		// Always null, so getRuntimeVersion returns null whenever the service version cache has no
		// version for the app.
		return null;
	}

	/**
	 *
	 * @return schema name
	 */
	@Override
	public String getSchemaName() {
		return ConfigUtility.getProperty(ADMIN_DB_SCHEMA_NAME);
	}
}
