package com.solvavo.middleware.registry;

import com.solvavo.commons.vo.AppVersion;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 	This cache stores the operation Ids, connection hash values and the count of how many
 *	times the connection hash has been used by single and multiple operations.
 *	Multiple versions of the same operation can use the same connection. And so when one
 *	version of the operation is being updated, it's necessary to know which versions are
 *	using the same connection and whether the connection hash of the operation has been
 *	updated. This cache keeps track of these so that it can decide which versions of the
 *	operation are to be refreshed.
 *        
 */
public class DataAdapterCache {

	/**
	 * Maps app version to (operation id, connection hash); the inner maps created here are ConcurrentHashMaps.
	 */
	private Map<AppVersion, Map<String, String>> appVerOperationIDConMap;

	// (connection hash, connection base package) pair
	private Map<String, String> hashAdapterBasePackageMap;

	// (connection hash, connection info key) pair
	private Map<String, String> connectionHashConnectionInfoKeyMap;

	// (connection hash, number of operations using the hash) pair
	private Map<String, Integer> hashCountMap;

	private Set<AppVersion> updatedAssets;

	private Set<AppVersion> updatedOrCreatedServices;

	/**
	 * Guarded by readWriteLock; the maps rely on their own concurrent types instead.
	 */
	private boolean isJarRefresh;

	private final ReadWriteLock readWriteLock;

	public DataAdapterCache() {
		this.appVerOperationIDConMap = new ConcurrentHashMap<>();
		this.connectionHashConnectionInfoKeyMap = new ConcurrentHashMap<>();
		this.hashCountMap = new ConcurrentHashMap<>();
		this.updatedAssets = ConcurrentHashMap.newKeySet();
		this.updatedOrCreatedServices = ConcurrentHashMap.newKeySet();
		this.hashAdapterBasePackageMap = new ConcurrentHashMap<>();
		this.isJarRefresh = false;
		this.readWriteLock = new ReentrantReadWriteLock();
	}

	/**
	 * Leaves isJarRefresh as it is; only the maps and sets are emptied.
	 */
	public void clear() {
		this.appVerOperationIDConMap.clear();
		this.connectionHashConnectionInfoKeyMap.clear();
		this.hashCountMap.clear();
		this.updatedAssets.clear();
		this.updatedOrCreatedServices.clear();
		this.hashAdapterBasePackageMap.clear();
	}

	public boolean isJarRefresh() {
		this.readWriteLock.readLock().lock();
		try {
			return this.isJarRefresh;
		}finally {
			this.readWriteLock.readLock().unlock();
		}
	}

	public void setJarRefresh(boolean isJarRefreshDone) {
		this.readWriteLock.writeLock().lock();
		try {
			this.isJarRefresh = isJarRefreshDone;
		}finally {
			this.readWriteLock.writeLock().unlock();
		}
	}

	public Map<AppVersion, Map<String, String>> getAppVerOperationIDConnectionHashMap() {
		return appVerOperationIDConMap;
	}

	/**
	 * A new inner map is put atomically, so two threads adding the same appVersion at
	 * once share one inner map.
	 */
	public void putappVerOperationIDConnectionHashMap(AppVersion appVersion, String operationID, String hash) {
		// a new inner map is created for an app version that has none yet; the mapping is then
		// added or updated with the new value (hash)
		appVerOperationIDConMap.computeIfAbsent(appVersion, key -> new ConcurrentHashMap<>()).put(operationID, hash);
	}

	public Map<String, String> getOperationIDConnectionHashMap(AppVersion appIDVerID) {
		return this.appVerOperationIDConMap.get(appIDVerID);
	}

	public boolean hasOperationKey(AppVersion appVersion) {
		return this.getAppVerOperationIDConnectionHashMap().get(appVersion) != null;

	}

	/**
	 * A null inner map counts as absent, so this never throws for an unknown appVersion.
	 */
	public boolean hasAppVerOperationIDConnectionHashMap(AppVersion appIDVerID, String operationID) {
		return (this.getOperationIDConnectionHashMap(appIDVerID) != null &&
				this.getOperationIDConnectionHashMap(appIDVerID).containsKey(operationID));
	}

	public Map<String, Integer> getHashCountMap() {
		return hashCountMap;
	}

	/**
	 * Swaps in the caller's map as is, so later updates act on that object, which need not be
	 * concurrent.
	 */
	public void setHashCountMap(Map<String, Integer> hashCountMap) {
		this.hashCountMap = hashCountMap;
	}

	public void putHashCountMap(String hash, Integer value) {
		hashCountMap.put(hash, value);
	}

	/**
	 * The hash must already be present; a missing count unboxes null and throws
	 * NullPointerException.
	 */
	public void incrementHashCountMap(String hash) {
		// The count is read and replaced in one step, so concurrent increments of one hash
		// are kept.
		hashCountMap.compute(hash, (key, count) -> count + 1);
	}

	/**
	 * No lower bound is checked, so callers decide when to remove a count that reaches zero. As in
	 * the increment, the count is read and replaced in one step.
	 */
	public void decrementHashCountMap(String hash) {
		hashCountMap.compute(hash, (key, count) -> count - 1);
	}

	public Integer getCountOfConnectionPropsHash(String hash) {
		return hashCountMap.get(hash);
	}

	public void removeHashCountMap(String hash) {
		hashCountMap.remove(hash);
	}

	public Map<String, String> getConnectionHashConnectionInfoKeyMap() {
		return connectionHashConnectionInfoKeyMap;
	}

	public void putConnectionHashConnectionInfoKeyMap(String hash, String connectionInfo) {
		connectionHashConnectionInfoKeyMap.put(hash, connectionInfo);
	}

	public boolean hasConnectionHashConnectionInfoKey(String hash) {
		return connectionHashConnectionInfoKeyMap.containsKey(hash);
	}

	/**
	 * Replaces the map with the caller's object; the parameter name differs, but the keys are
	 * still connection hashes.
	 */
	public void setConnectionHashConnectionInfoKeyMap(Map<String, String> operationIDConnectionInfoKeyMap) {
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

	public Map<String, String> getHashAdapterBasePackage() {
		return hashAdapterBasePackageMap;
	}

	public void putHashAdapterBasePackage(String hash, String basePackage) {
		hashAdapterBasePackageMap.put(hash, basePackage);
	}

	/**
	 * Empties the tracked sets in place, so references taken earlier through the getters see the
	 * change.
	 */
	public void clearUpdatedServicesCache() {
		this.getUpdatedAssets().clear();
		this.getUpdatedOrCreatedServices().clear();
	}
}
