package com.solvavo.middleware.connectors.dataadapter;

import com.solvavo.commons.vo.AppVersion;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Cache holds information about operation id, connection props hash usage,
 * and connectionInfoKey information of a dataadapter operation.
 */
public class DataAdapterCache {
    //Map<AppVersion, Map<OperationID, ConnectionHash>>
    private Map<AppVersion, Map<String, String>> appVerOperationIDConnectionHashMap = new HashMap<>();
    // <connectionHash,adapterBasePackage>
    private Map<String, String> hashAdapterBasePackageMap = new HashMap<>();
    // <connectionHash,connectionInfoKey>
    private Map<String, String> connectionHashConnectionInfoKeyMap = new HashMap<>();
    // Map that will contain the list of connections with their usage.
    private Map<String, Integer> hashCountMap = new HashMap<>();
    // stores all the assets updated.
    private Set<AppVersion> updatedAssets = new HashSet<>();
    // stores the services updated or created.
    private Set<AppVersion> updatedOrCreatedServices = new HashSet<>();
    // To indicate whether jar files are refreshed.
    private boolean isJarRefresh = false;

    /**
     * Only isJarRefresh is guarded by this lock; the maps and sets are read and changed without
     * it, so callers must serialize access to them.
     */
    private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();

    //To clear all the entries in the cache.
    public void clear() {
        // Only the collections are reset; isJarRefresh keeps its value.
        appVerOperationIDConnectionHashMap.clear();
        connectionHashConnectionInfoKeyMap.clear();
        hashCountMap.clear();
        updatedAssets.clear();
        updatedOrCreatedServices.clear();
        hashAdapterBasePackageMap.clear();
    }

    //To get the Jar refresh.
    public boolean isJarRefresh() {
        readWriteLock.readLock().lock();
        try {
            return this.isJarRefresh;
        } finally {
            readWriteLock.readLock().unlock();
        }
    }

    //To set the Jar refresh.
    public void setJarRefresh(boolean isJarRefresh) {
        readWriteLock.writeLock().lock();
        try {
            this.isJarRefresh = isJarRefresh;
        } finally {
            readWriteLock.writeLock().unlock();
        }
    }

    //To get hashmap for app version as key and <OperationID,connectionHash> hashmap as value.
    public Map<AppVersion, Map<String, String>> getAppVerOperationIDConnectionHashMap() {
        // Returns the live map, so changes by the caller show up in the cache.
        return appVerOperationIDConnectionHashMap;
    }

    //update map for appverOperationIDConnectionHashMap.
    public void putappVerOperationIDConnectionHashMap(AppVersion appVersion, String operationID, String hash) {
        // Creates the per-version inner map on first use; later calls add to or overwrite entries
        // in the same inner map.
        Map<String, String> operationIDConnectionHashMap = getOperationIDConnectionHashMap(appVersion);
        if (operationIDConnectionHashMap == null) {
            operationIDConnectionHashMap = new HashMap<>();
            operationIDConnectionHashMap.put(operationID, hash);
            appVerOperationIDConnectionHashMap.put(appVersion, operationIDConnectionHashMap);
        } else
            operationIDConnectionHashMap.put(operationID, hash);
    }

    //get value for appverOperationIDConnectionHashMap.
    public Map<String, String> getOperationIDConnectionHashMap(AppVersion appIDVerID) {
        return appVerOperationIDConnectionHashMap.get(appIDVerID);
    }

    //to check the existence of app+ver key in appverOperationIDConnectionHashMap.
    public boolean hasOperationKey(AppVersion appVersion) {
        return getAppVerOperationIDConnectionHashMap().get(appVersion) != null;
    }

    //to check the existence of app+ver, opid key in appverOperationIDConnectionHashMap.
    public boolean hasAppVerOperationIDConnectionHashMap(AppVersion appIDVerID, String operationID) {
        // True only when the version is known and the operation ID is a key, even when that key
        // maps to a null hash.
        return getOperationIDConnectionHashMap(appIDVerID) != null && getOperationIDConnectionHashMap(appIDVerID).containsKey(operationID);
    }

    // connection cache
    //get hashmap for "ConnectionHash" as key and "count" as value.
    public Map<String, Integer> getHashCountMap() {
        return hashCountMap;
    }

    //To set the hashmap for connection usage counts.
    public void setHashCountMap(Map<String, Integer> hashCountMap) {
        // Replaces the map reference, so earlier references from getHashCountMap no longer see
        // later updates.
        this.hashCountMap = hashCountMap;
    }

    //update map for HashCountMap.
    public void putHashCountMap(String hash, Integer value) {
        hashCountMap.put(hash, value);
    }

    //increment the count for connectionpropshash in hashcountmap
    public void incrementHashCountMap(String hash) {
        // The hash must already be counted; a missing entry unboxes null and throws
        // NullPointerException.
        Integer count = hashCountMap.get(hash);
        count++;
        hashCountMap.put(hash, count);
    }

    //decrement the count for connectionpropshash in hashcountmap
    public void decrementHashCountMap(String hash) {
        // The same precondition as increment applies; nothing stops the count from going below
        // zero, so callers decide when to remove the entry.
        Integer count = hashCountMap.get(hash);
        count--;
        hashCountMap.put(hash, count);
    }

    //return the usage of connectionPropsHash
    public Integer getCountOfConnectionPropsHash(String hash) {
        // Null means the hash is not tracked, which differs from a count of zero.
        return hashCountMap.get(hash);
    }

    //Remove the given hash from the hashcountmap.
    public void removeHashCountMap(String hash) {
        hashCountMap.remove(hash);
    }

    //get connectionHashConnectionInfoKeyMap
    public Map<String, String> getConnectionHashConnectionInfoKeyMap() {
        return connectionHashConnectionInfoKeyMap;
    }

    //update map for connectionHashConnectionInfoKeyMap
    public void putConnectionHashConnectionInfoKeyMap(String hash, String ConnectionInfo) {
        connectionHashConnectionInfoKeyMap.put(hash, ConnectionInfo);
    }

    //to check the existence of hash key in connectionHashConnectionInfoKeyMap.
    public boolean hasConnectionHashConnectionInfoKey(String hash) {
        return connectionHashConnectionInfoKeyMap.containsKey(hash);
    }

    //To set the hashmap for connection info keys.
    public void setConnectionHashConnectionInfoKeyMap(Map<String, String> operationIDConnectionInfoKeyMap) {
        // The map is stored as given and not copied, so the caller and the cache share one
        // instance.
        this.connectionHashConnectionInfoKeyMap = operationIDConnectionInfoKeyMap;
    }


    // To get updated assets.
    public Set<AppVersion> getUpdatedAssets() {
        return updatedAssets;
    }

    //To set the updated assets.
    public void setUpdatedAssets(Set<AppVersion> updatedAssets) {
        this.updatedAssets = updatedAssets;
    }

    //To get the updated/created services.
    public Set<AppVersion> getUpdatedOrCreatedServices() {
        return updatedOrCreatedServices;
    }

    //To set the updated/created services.
    public void setUpdatedOrCreatedServices(Set<AppVersion> updatedOrCreatedServices) {
        this.updatedOrCreatedServices = updatedOrCreatedServices;
    }

    //To get AdapterBasePackageClass.
    public Map<String, String> getHashAdapterBasePackage() {
        return hashAdapterBasePackageMap;
    }

    //update map for AdapterBasePackageClass.
    public void putHashAdapterBasePackage(String hash, String basePackage) {
        hashAdapterBasePackageMap.put(hash, basePackage);
    }

    // To clear updated assets and udpatedorcreatedservices.
    public void clearUpdatedServicesCache() {
        // Clears the current sets in place, so anything holding them from the getters sees them
        // emptied.
        getUpdatedAssets().clear();
        getUpdatedOrCreatedServices().clear();
    }
}
