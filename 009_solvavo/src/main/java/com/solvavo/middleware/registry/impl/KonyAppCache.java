/*
 * Process-wide singleton that holds applications and per-app config objects in two static maps
 * keyed by string. Config is accepted only for a key already present in the application map, and
 * remove clears a key from both maps together. The maps are plain HashMaps, and this class does no
 * locking of its own.
 */
package com.solvavo.middleware.registry.impl;

import com.solvavo.middleware.registry.vo.Application;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class KonyAppCache {

	private static final KonyAppCache instance=new KonyAppCache();
	private static final HashMap<String,Application> appCache= new HashMap<String,Application>();
	private static final HashMap<String,Object> appConfigCache= new HashMap<String,Object>();
	private KonyAppCache(){
		
	}
	
	public static KonyAppCache getInstance() {
		return instance;
	}
	
	// refreshTime is currently not used
	public void put(String key, Application appData,long refreshTime) {
		appCache.put(key, appData);
		
	}
	
	public void put(String key,Application appData) {
		appCache.put(key, appData);
		
	}
	
	public Application get(String key) {
		return appCache.get(key);
	}
	
	public Set getAllApps(){
		Collection<Application> allApps = appCache.values();
		// Copies the values into a new set, so an application cached under two keys appears only
		// once.
		Set appSet = new HashSet(allApps);
		return appSet;
	}
	
	public boolean remove (String key) {
		appCache.remove(key);
		appConfigCache.remove(key);
		// Returns true only if the key is still mapped after both removals.
		if(appCache.containsKey(key))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	public void addAppConfig(String appId,Object appConfig) {
		// Config for an app id that has not been cached is silently dropped, so the application
		// must be put first.
		if(appCache.containsKey(appId)) {
			appConfigCache.put(appId, appConfig);
		}
	}
	public Object getAppConfig(String appId) {
		return appConfigCache.get(appId);
	}

}
