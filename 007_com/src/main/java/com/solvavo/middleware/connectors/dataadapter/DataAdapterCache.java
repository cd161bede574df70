/*
 * Holds one process-wide set of data-adapter connection bookkeeping: per app version, a map from
 * operation ID to connection hash; per hash, its connection properties, base package, connection
 * info key and a reference count; and sets of app versions whose assets or services changed or
 * were deleted. Getters return the live collections, so callers change the cache through them, and
 * setters replace whole collections.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.connection.ConnectionProperties;
import com.solvavo.commons.vo.AppVersion;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DataAdapterCache {

	private static final DataAdapterCache INSTANCE = new DataAdapterCache();

	private Map<AppVersion,Map<String,String>> appVerOperationIDConnectionHashMap = new HashMap<>();

	private Map<String, ConnectionProperties> connectionHashConnectionPropertiesMap = new HashMap<>();

	private Map<String,String > hashAdapterBasePackageMap = new HashMap<>();

	private Map<String, String> connectionHashConnectionInfoKeyMap = new HashMap<>();

	private Map<String, Integer> hashCountMap = new HashMap<>();
	
	private Set<AppVersion> updatedAssets = new HashSet<>();
	
	private Set<AppVersion> updatedOrCreatedServices = new HashSet<>();
	
	private Set<AppVersion> deletedAssets = new HashSet<>();

	/**
	 * Package-private, so code outside the package reaches the cache only through getInstance.
	 */
	DataAdapterCache() {}

	/**
	 * Empties the operation map, connection-info keys, counts and the three change sets; the
	 * connection-properties and base-package maps keep their entries.
	 */
	public void clear(){
		 appVerOperationIDConnectionHashMap.clear();
		 connectionHashConnectionInfoKeyMap.clear();
		 hashCountMap.clear();
		 updatedAssets.clear();
		 updatedOrCreatedServices.clear();
		 deletedAssets.clear();
	}

	public static DataAdapterCache getInstance() {
		return INSTANCE;
	}

	public Map<AppVersion, Map<String, String>> getAppVerOperationIDConnectionHashMap() {
		return appVerOperationIDConnectionHashMap;
	}

	/**
	 * Creates the operation map for an app version on first use; a second put for the same
	 * operation ID overwrites its hash.
	 */
	public void putappVerOperationIDConnectionHashMap(AppVersion appVersion, String operationID, String hash) {
		Map<String, String> operationIDConnectionHashMap = this.getOperationIDConnectionHashMap(appVersion);
		if (operationIDConnectionHashMap == null) {
			operationIDConnectionHashMap = new HashMap<>();
			operationIDConnectionHashMap.put(operationID, hash);
			appVerOperationIDConnectionHashMap.put(appVersion, operationIDConnectionHashMap);
		} else {
			operationIDConnectionHashMap.put(operationID, hash);
		}
	}

	public Map<String, String> getOperationIDConnectionHashMap(AppVersion appIDVerID) {
		return this.appVerOperationIDConnectionHashMap.get(appIDVerID);
	}

	/**
	 * True only when the app version has a map containing the operation ID, even if the stored
	 * hash is null.
	 */
	public boolean hasAppVerOperationIDConnectionHashMap(AppVersion appIDVerID,String operationID){
		return(getOperationIDConnectionHashMap(appIDVerID)!=null &&
				getOperationIDConnectionHashMap(appIDVerID).containsKey(operationID));
	}

	public Map<String, Integer> getHashCountMap() {
		return hashCountMap;
	}
	/**
	 * Replaces the map itself; a map obtained earlier from getHashCountMap no longer sees later
	 * changes.
	 */
	public void setHashCountMap(Map<String, Integer> hashCountMap) {
		this.hashCountMap = hashCountMap;
	}

	public void putHashCountMap(String hash, Integer value) {
		this.hashCountMap.put(hash, value);
	}

	/**
	 * The hash must already have a count, since unboxing a missing entry throws
	 * NullPointerException; for example a count of 2 becomes 3.
	 */
	public void incrementHashCountMap(String hash){
		Integer count = hashCountMap.get(hash);
		hashCountMap.put(hash,++count);
	}

	/**
	 * Same precondition as increment; the count can reach 0 or below and the entry stays until
	 * removeHashCountMap.
	 */
	public void decrementHashCountMap(String hash){
		Integer count = hashCountMap.get(hash);
		hashCountMap.put(hash,--count);
	}

	/**
	 * Returns null for a hash with no recorded count.
	 */
	public Integer getCountOfConnectionPropsHash(String hash){
		return hashCountMap.get(hash);
	}

	public void removeHashCountMap(String hash) {
		this.hashCountMap.remove(hash);
	}

	public Map<String, String> getConnectionHashConnectionInfoKeyMap() {
		return connectionHashConnectionInfoKeyMap;
	}

	public boolean hasConnectionHashConnectionInfoKey(String hash){
		return connectionHashConnectionInfoKeyMap.containsKey(hash);
	}

	/**
	 * Whatever the parameter name says, the map is keyed by connection hash, as
	 * hasConnectionHashConnectionInfoKey reads it.
	 */
	public void setConnectionHashConnectionInfoKeyMap(	Map<String, String> operationIDConnectionInfoKeyMap) {
		this.connectionHashConnectionInfoKeyMap = operationIDConnectionInfoKeyMap;
	}
	
	public Set<AppVersion> getUpdatedAssets() {
	    return updatedAssets;
	}
	
	public void setUpdatedAssets(Set<AppVersion> updatedAssets) {
	    this.updatedAssets = updatedAssets;
	}
	
	public Set<AppVersion> getUpdatedOrCreatedServices() {
	    return updatedOrCreatedServices;
	}
	
	public void setUpdatedOrCreatedServices(Set<AppVersion> updatedOrCreatedServices) {
	    this.updatedOrCreatedServices = updatedOrCreatedServices;
	}
	
	public Set<AppVersion> getDeletedAssets() {
		return deletedAssets;
	}
	
	public void setDeletedAssets(Set<AppVersion> deletedAssets) {
		this.deletedAssets = deletedAssets;
	}

	public Map<String, ConnectionProperties> getConnectionHashConnectionPropertiesMap() {
		return connectionHashConnectionPropertiesMap;
	}

	public void setConnectionHashConnectionPropertiesMap(
			Map<String, ConnectionProperties> connectionHashConnectionPropertiesMap) {
		this.connectionHashConnectionPropertiesMap = connectionHashConnectionPropertiesMap;
	}

	/**
	 * There is no setter, so entries are added by callers through the live map this returns.
	 */
	public Map<String, String> getHashAdapterBasePackage() {
		return hashAdapterBasePackageMap;
	}
}
