/*
 * Keeps the bookkeeping for data adapter connections. For each AppVersion it maps operation ids to
 * a connection hash, and for each hash it stores an adapter base package, a connection-info key
 * and a count of operations using it. Two sets record AppVersions whose assets or services
 * changed, and a flag marks a jar refresh. The outer collections are concurrent, and the
 * read-write lock guards only the flag.
 */
package com.solvavo.middleware.registry;

import com.solvavo.commons.vo.AppVersion;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 
 *  Data adapter related cache 
 *  
 *
 */
public class DataAdapterCache {
	
	/*
	 * Map used to maintain the operationID and connectionHash and its associated with AppID and VerID
	 */
	private Map<AppVersion, Map<String,String>> appVerOperationIDConMap = new ConcurrentHashMap<>();
	/*
	 * Map used to maintain the adapter base package for each connection hash.
	 */
	private Map<String, String> hashAdapterBasePackageMap = new ConcurrentHashMap<>();
	/*
	 * Map used to maintain the connectionInfoKey, not holding whole map it will be used as key to connection Pool which holds map per operation
	 * Only be used if the same as connection info is being used across different application versions. 
	 */
	private Map<String, String> connectionHashConnectionInfoKeyMap = new ConcurrentHashMap<>();
	/*
	 * Map used to maintain number of operations using this connection 
	 */
	private Map<String,Integer> hashCountMap = new ConcurrentHashMap<>();

	/**
	 * ConcurrentHashMap.newKeySet allows concurrent add and remove. clearUpdatedServicesCache
	 * empties this set together with updatedOrCreatedServices.
	 */
	private Set<AppVersion> updatedAssets = ConcurrentHashMap.newKeySet();
	
	private Set<AppVersion> updatedOrCreatedServices = ConcurrentHashMap.newKeySet();
	
	private boolean isJarRefresh = false;

	/**
	 * Taken only by isJarRefresh and setJarRefresh; the maps do not use it.
	 */
	private final ReadWriteLock readWriteLock;

	{
		readWriteLock = new ReentrantReadWriteLock();
	}
	
	public DataAdapterCache(){
	}

	/**
	 * Empties every map and set but leaves isJarRefresh unchanged.
	 */
	public void clear(){
		appVerOperationIDConMap.clear();
		connectionHashConnectionInfoKeyMap.clear();
		hashCountMap.clear();
		updatedAssets.clear();
		updatedOrCreatedServices.clear();
		hashAdapterBasePackageMap.clear();
	}

	public boolean isJarRefresh() {
		readWriteLock.readLock().lock();
		try{
			return isJarRefresh;
		} finally {
			readWriteLock.readLock().unlock();
		}

	}

	public void setJarRefresh(boolean isJarRefreshDone) {
		readWriteLock.writeLock().lock();
		try{
			this.isJarRefresh = isJarRefreshDone;
		} finally {
			readWriteLock.writeLock().unlock();
		}
	}

	/**
	 * Returns the live map, so changes made by callers are visible to every user of this cache.
	 */
	public Map<AppVersion, Map<String, String>> getAppVerOperationIDConnectionHashMap() {
		return appVerOperationIDConMap;
	}

	public void putappVerOperationIDConnectionHashMap(AppVersion appVersion, String operationID, String hash) 
	{
		// The inner per-version map is a plain HashMap created on the first operation for that
		// version. Putting the same operationID again overwrites its earlier hash.
		appVerOperationIDConMap.computeIfAbsent(appVersion, k -> new HashMap<>());
		appVerOperationIDConMap.get(appVersion).put(operationID, hash);
	}
	
	/**
	 * 
	 * @param appIDVerID
	 * @return Map<OperationID, ConnectionPropsHash>
	 */
	public Map<String, String> getOperationIDConnectionHashMap(AppVersion appIDVerID) 
	{
		// Returns null when the AppVersion has no operations recorded.
		return appVerOperationIDConMap.get(appIDVerID);
	}
	
	public boolean hasOperationKey(AppVersion appVersion)
	{
		return appVerOperationIDConMap.containsKey(appVersion);
	}
	
	/**
	 * Returns false both when the AppVersion is unknown and when the operation is missing under
	 * it.
	 */
	public boolean hasAppVerOperationIDConnectionHashMap(AppVersion appIDVerID, String operationID)
	{
		boolean isKeyPresent = false;
		Map<String, String> opPropsHashcodeMap;
		if ((opPropsHashcodeMap = appVerOperationIDConMap.get(appIDVerID)) != null)
		{
			isKeyPresent = opPropsHashcodeMap.containsKey(operationID);
		}
		return isKeyPresent;		
	}
	
	public Map<String,Integer> getHashCountMap(){
		return hashCountMap;
	}
	/**
	 * After this call the count map is the caller's own object, and changes made on either side
	 * are shared.
	 */
	public void setHashCountMap(Map<String,Integer> newHashCountMap){
		hashCountMap = newHashCountMap;
	}
	
	public void putHashCountMap(String key, Integer value){
		hashCountMap.put(key, value);
	}
	
	/**
	 * The key must already have a count; for a missing key get returns null and unboxing throws
	 * NullPointerException. A count of 2 becomes 3.
	 */
	public void incrementHashCountMap(String key){
		Integer value = hashCountMap.get(key);
		hashCountMap.put(key, ++value);
	}
	
	/**
	 * Has the same precondition as incrementHashCountMap; a count of 1 becomes 0, and the key
	 * stays until removeHashCountMap is called.
	 */
	public void decrementHashCountMap(String key){
		Integer value = hashCountMap.get(key);
		hashCountMap.put(key, --value);
	}
	
	/**
	 * Returns null for a hash that was never counted or has been removed.
	 */
	public Integer getCountOfConnectionPropsHash(String key){
		return hashCountMap.get(key);
	}
	
	public void removeHashCountMap(String key){
		hashCountMap.remove(key);
	}
	
	public Map<String, String> getConnectionHashConnectionInfoKeyMap() 
	{
		return connectionHashConnectionInfoKeyMap;
	}
	
	public void putConnectionHashConnectionInfoKeyMap(String hashCode, String key) 
	{
		connectionHashConnectionInfoKeyMap.put(hashCode, key);
	}
	
	public boolean hasConnectionHashConnectionInfoKey(String hashCode)
	{
		return connectionHashConnectionInfoKeyMap.containsKey(hashCode);		
	}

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

	public void putHashAdapterBasePackage(String key, String basePackage) {
		hashAdapterBasePackageMap.put(key, basePackage);
	}

	/**
	 * Clears through the getters, so sets handed in through the setters are emptied in place.
	 */
	public void clearUpdatedServicesCache() {
		getUpdatedAssets().clear();
		getUpdatedOrCreatedServices().clear();
	}
}
