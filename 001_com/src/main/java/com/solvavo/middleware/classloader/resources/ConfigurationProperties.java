/*
 * Keeps two separate string-to-string property maps, one for server settings and one for client
 * application settings, behind a single shared read-write lock. The public getters take the read
 * lock, so many readers can run at once. The package-private add, update and remove methods take
 * the write lock, which shuts out every reader while they run. The bulk getters build a new
 * HashMap or ArrayList under the lock, so callers can iterate or change the result without holding
 * the lock and without seeing later updates.
 */
package com.solvavo.middleware.classloader.resources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ConfigurationProperties {

    private final Map<String, String> serverProperties;
    private final Map<String, String> clientAppProperties;

    /**
     * One lock guards both maps, so a write to either map also blocks reads of the other.
     */
    private final ReadWriteLock readWriteLock;

    public ConfigurationProperties() {
        serverProperties = new HashMap<>();
        clientAppProperties = new HashMap<>();
        readWriteLock = new ReentrantReadWriteLock();
    }

    /**
     * Returns null when the key is absent, because HashMap.get does.
     */
    public String getServerProperty(String key) {
        try {
            acquireReadLock();
            return serverProperties.get(key);
        } finally {
            releaseReadLock();
        }
    }

    public String getClientAppProperty(String key) {
        try {
            acquireReadLock();
            return clientAppProperties.get(key);
        } finally {
            releaseReadLock();
        }
    }

    public Map<String, String> getAllClientAppProperties() {
        try {
            // The copy is allocated before the lock is taken, so the locked section covers only
            // the putAll.
            Map<String, String> clientConfigParamsCopy = new HashMap<>();
            acquireReadLock();
            clientConfigParamsCopy.putAll(clientAppProperties);
            return clientConfigParamsCopy;
        } finally {
            releaseReadLock();
        }
    }

    public Map<String, String> getAllServerProperties() {
        try {
            Map<String, String> serverConfigParamsCopy = new HashMap<>();
            acquireReadLock();
            serverConfigParamsCopy.putAll(serverProperties);
            return serverConfigParamsCopy;
        } finally {
            releaseReadLock();
        }
    }

    /**
     * Returns a snapshot of the keys in HashMap iteration order, which is unspecified; an empty
     * map gives an empty list.
     */
    List<String> getAllServerPropertyNames() {
        try {
            acquireReadLock();
            return new ArrayList<>(serverProperties.keySet());
        } finally {
            releaseReadLock();
        }
    }

    List<String> getAllClientAppPropertyNames() {
        try {
            acquireReadLock();
            return new ArrayList<>(clientAppProperties.keySet());
        } finally {
            releaseReadLock();
        }
    }

    /**
     * Merges the given entries: keys already present are overwritten and keys missing from the
     * argument are kept. A null map changes nothing, but the write lock is still taken and
     * released.
     */
    void addOrUpdateServerProperties(Map<String, String> serverConfigParams) {
        try {
            acquireWriteLock();
            if (serverConfigParams != null)
                serverProperties.putAll(serverConfigParams);
        } finally {
            releaseWriteLock();
        }
    }

    void addOrUpdateClientAppProperties(Map<String, String> clientConfigParams) {
        try {
            acquireWriteLock();
            if (clientConfigParams != null)
                clientAppProperties.putAll(clientConfigParams);
        } finally {
            releaseWriteLock();
        }
    }

    void removeServerProperty(String key) {
        try {
            acquireWriteLock();
            serverProperties.remove(key);
        } finally {
            releaseWriteLock();
        }
    }

    void removeClientAppProperty(String key) {
        try {
            acquireWriteLock();
            clientAppProperties.remove(key);
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * Removes every listed key in one locked pass, so readers never see a partly removed set;
     * absent or repeated keys do nothing and a null list does nothing.
     */
    void removeServerProperties(List<String> keys) {
        try {
            acquireWriteLock();
            if (keys != null) {
                for (String key : keys) {
                    serverProperties.remove(key);
                }
            }
        } finally {
            releaseWriteLock();
        }
    }

    void removeClientAppProperties(List<String> keys) {
        try {
            acquireWriteLock();
            if (keys != null) {
                for (String key : keys) {
                    clientAppProperties.remove(key);
                }
            }
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * Each caller pairs these helpers through try/finally, so a lock that has been taken is
     * released even if the map operation throws.
     */
    private void acquireReadLock() {
        readWriteLock.readLock().lock();
    }

    private void releaseReadLock() {
        readWriteLock.readLock().unlock();
    }

    private void acquireWriteLock() {
        readWriteLock.writeLock().lock();
    }

    private void releaseWriteLock() {
        readWriteLock.writeLock().unlock();
    }
}
