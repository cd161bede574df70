/*
 * Keeps an in-process singleton cache in separate static maps: applications, per-app config,
 * prepared ApplicationMetadata by AppVersion, and a generic key/value store, plus the shared
 * DataAdapterCache. Plain HashMaps back all of them, and no locking is done here. Duration
 * arguments are accepted but not used, so entries last until they are removed or shutdown clears
 * everything.
 */
package com.solvavo.middleware.registry.impl;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.cache.IKonyCache;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterCache;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class KonyAppCache implements IKonyCache {
     
     private static final Logger LOGGER = Logger.getLogger(KonyAppCache.class);
     
     /**
      * Created eagerly; because the maps are static, every reference to the cache sees the same
      * contents.
      */
     private static final KonyAppCache instance = new KonyAppCache();
     
     private static final HashMap<String, Object> genericCache = new HashMap<String, Object>();
     
     private static final HashMap<Object, Object> appCache = new HashMap<Object, Object>();
     
     private static final HashMap<Object, Object> appConfigCache = new HashMap<Object, Object>();
     
     private static final Map<AppVersion, ApplicationMetadata> appMetadataCache = new HashMap<AppVersion, ApplicationMetadata>();
     
     private static final DataAdapterCache dataAdapterCache = DataAdapterCache.getInstance();
     
     private KonyAppCache() {
          
     }
     
     public static KonyAppCache getInstance() {
          return instance;
     }
     
     /**
      * duration is not used, so the entry stays until it is removed or shutdown runs.
      */
     @Override
     public void put(Object key, Object object, int duration) {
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
     
     /**
      * duration is not used, as in put.
      */
     @Override
     public void putItem(String key, Object value, int duration) {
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
      * Returns a new set built from the cached values, so equal application objects collapse into
      * one element.
      */
     public Set getAllApps() {
          return new HashSet(appCache.values());
     }
     
     /**
      * Returns the live key set: it changes with the cache, and removing a key from it removes
      * that cache entry.
      */
     public Set<Object> getAllKeys() {
     	Set<Object> keyset = appCache.keySet();
     	return keyset;
     }
     
     /**
      * Removes the key from the application, config and metadata maps; the result reports only
      * whether the application map still holds it.
      */
     @Override
     public boolean remove(final Object key) {
          LOGGER.debug("In remove method : " + key);
          appCache.remove(key);
          appConfigCache.remove(key);
          appMetadataCache.remove(key);
          return (!appCache.containsKey(key));
     }
     
     /**
      * Config is stored only for an app already in the application cache, and otherwise the call
      * does nothing, so the application must be put first.
      */
     public void addAppConfig(final Object appId, final Object appConfig) {
     	if(appCache.containsKey(appId)){
     		appConfigCache.put(appId, appConfig);
     	}
     }
     
     public Object getAppConfig(final Object appId) {
     	return appConfigCache.get(appId);
     }
     
     /**
      * Clears all four maps and the DataAdapterCache instance as well.
      */
     @Override
     public void shutdown() {
          LOGGER.debug("In shutdown method...");
          appCache.clear();
          appConfigCache.clear();
          appMetadataCache.clear();
          genericCache.clear();
          dataAdapterCache.clear();
     }
     
     public ApplicationMetadata getAppMetadata(final AppVersion appVersion) {
          LOGGER.debug("In getAppMetadata(AppVersion appVersion)");
          return appMetadataCache.get(appVersion);
     }
     
     /**
      * Replaces any metadata already stored under an equal AppVersion.
      */
     public void addAppMetadata(final AppVersion appVersion, final ApplicationMetadata appMetadata) {
          LOGGER.debug("in addAppMetadata(AppVersion appVersion, ApplicationMetadata appMetadata)");
          appMetadataCache.put(appVersion, appMetadata);
     }
     
     public DataAdapterCache getDataAdapterCache() {
          return dataAdapterCache;
     }
}
