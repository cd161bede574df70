/*
 * Holds applications and their metadata in memory, keyed by app version, plus a String-keyed map
 * for IKonyCache callers. It extends AbstractAppCache, and its addAppMetadata and remove call
 * super first so the service version cache and resource identifier change along with the local
 * maps. getHighestVersion returns null here, so runtime versions come only from the service
 * version cache. A static holder gives access to the cache, but it stays null until setInstance is
 * called.
 */
package com.solvavo.middleware.registry.impl;

import com.wellato.mapper.javascript.JavaScriptEngineWrapperFactory;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.cache.IKonyCache;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.Cacheable;
import com.solvavo.middleware.registry.vo.Application;
import com.solvavo.middleware.utilities.ConfigUtility;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class KonyAppCache extends AbstractAppCache implements AppCache, IKonyCache {

    private static final Logger LOGGER = Logger.getLogger(KonyAppCache.class);
    private final Map<AppVersion, Application> appCache = new HashMap<>();
    private final Map<AppVersion, ApplicationMetadata> appMetadataCache = new HashMap<>();
    /**
     * Entries stored through the IKonyCache view (String keys, such as applications by app id
     * while services load); kept apart from the app version maps.
     */
    private final Map<String, Object> genericCache = new HashMap<>();
    private static final String ADMIN_DB_SCHEMA_NAME = "ADMIN_DB_NAME";
    private static AppCache instance;

    public KonyAppCache() {
        super(JavaScriptEngineWrapperFactory.getCoreJavaScriptEngineWrapper());
    }

    @Deprecated
    public static AppCache getInstance() {
        return instance;
    }

    @Deprecated
    public static void setInstance(Cacheable appCache) {
        // Throws ClassCastException if the given Cacheable is not also an AppCache.
        KonyAppCache.instance = (AppCache) appCache;
    }

    public void put(AppVersion appVersion, Application application) {
        this.appCache.put(appVersion, application);
    }

    public Object get(AppVersion appVersion) {
        return appCache.get(appVersion);
    }

    public Set<Application> getAllApps() {
        // Returns a new set, so changes to it do not reach the cache. Equal applications stored
        // under different versions appear once.
        return new HashSet<>(this.appCache.values());
    }

    @Override
    public Set<AppVersion> getAllKeys() {
        // Keys come from the metadata map, not from appCache, so a version with an application but
        // no metadata is not listed. The returned set is the map's live key view.
        return appMetadataCache.keySet();
    }

    /*
     * To shutdown any underlying resources.
     */
    public void shutdown() {
        LOGGER.D().debugLog(Logger.T, "In shutdown method...");
        appCache.clear();
        appMetadataCache.clear();
        genericCache.clear();
    }

    /**
     * No expiry: the entry stays until it is removed or the cache shuts down.
     */
    @Override
    public void put(String key, Object value, int seconds) {
        // The seconds argument is ignored.
        genericCache.put(key, value);
    }

    @Override
    public void put(String key, Object value) {
        genericCache.put(key, value);
    }

    @Override
    public Object get(String key) {
        return genericCache.get(key);
    }

    @Override
    public boolean remove(String key) {
        // Returns true only when the key held a non-null value.
        return genericCache.remove(key) != null;
    }

    public ApplicationMetadata getAppMetadata(AppVersion appVersion) {
        LOGGER.D().debugLog(Logger.T, "In getAppMetadata(AppVersion appVersion)");
        return appMetadataCache.get(appVersion);
    }

    @Override
    public void addAppMetadata(AppVersion appVersion, ApplicationMetadata appMetadata) {
        super.addAppMetadata(appVersion, appMetadata);
        LOGGER.D().debugLog(Logger.T, "in addAppMetadata(AppVersion appVersion, ApplicationMetadata appMetadata)");
        appMetadataCache.put(appVersion, appMetadata);
    }

    @Override
    public void remove(AppVersion appVersion) {
        super.remove(appVersion);
        LOGGER.D().debugLog(Logger.T, "Removing appVersion {} from appCache" ,appVersion);
        appCache.remove(appVersion);
        appMetadataCache.remove(appVersion);
    }

    @Override
    protected String getHighestVersion(String appId) {
        return null;
    }

    @Override
    public String getSchemaName() {
        // Reads the schema name from configuration on every call.
        return ConfigUtility.getProperty(ADMIN_DB_SCHEMA_NAME);
    }
}
