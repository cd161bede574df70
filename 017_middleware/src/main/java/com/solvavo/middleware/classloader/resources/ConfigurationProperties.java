/*
 * Keeps two separate string maps of properties, one for the server and one for client apps, behind
 * a single read-write lock, so many readers can run at once while a writer gets exclusive access.
 * Public methods only read, returning single values, copied maps or lists of names; adding,
 * updating, removing and clearing are package-private, so changes come only from the same package.
 * Every method takes its lock inside try and releases it in finally, so an exception in the body
 * still frees the lock.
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
     * One lock guards both maps, so a write to either map also blocks readers of the other.
     */
    private final ReadWriteLock readWriteLock;
    
    public ConfigurationProperties() {
        this.serverProperties = new HashMap<String, String>();
        this.clientAppProperties = new HashMap<String, String>();
        this.readWriteLock = new ReentrantReadWriteLock();
    }
        
    /**
     * Returns null when the name is absent; no method hands out the stored map itself.
     */
    public String getServerProperty(String propertyName) {
        try {
            acquireReadLock();
            
            return serverProperties.get(propertyName);
        }
        finally {
            releaseReadLock();
        }
    }
    
    
    public String getClientAppProperty(String propertyName) {
        try {
            acquireReadLock();
            
            return clientAppProperties.get(propertyName);
        }
        finally {
            releaseReadLock();
        }
    }
    
    /**
     * Returns a fresh HashMap filled under the read lock, so callers can change it without
     * touching the stored properties or holding the lock.
     */
    public Map<String, String> getAllClientAppProperties() {
        try {
            Map<String, String> clientConfigParamsCopy = new HashMap<String, String>();
            acquireReadLock();
            clientConfigParamsCopy.putAll(clientAppProperties);
            
            return clientConfigParamsCopy;            
        }
        finally {
            releaseReadLock();
        }
    }
    
    public Map<String, String> getAllServerProperties() {
        try {
            Map<String, String> serverConfigParamsCopy = new HashMap<String, String>();
            acquireReadLock();            
            serverConfigParamsCopy.putAll(serverProperties);
            
            return serverConfigParamsCopy;            
        }
        finally {
            releaseReadLock();
        }
    }
    
    
    /**
     * The list is a snapshot of the keys at call time; later adds or removals do not show in it.
     */
    List<String> getAllServerPropertyNames() {
        try {
            acquireReadLock();
            
            return new ArrayList<String>(serverProperties.keySet());
        }
        finally {
            releaseReadLock();
        }
    }
    
    List<String> getAllClientAppPropertyNames() {
        try {
            acquireReadLock();
            
            return new ArrayList<String>(clientAppProperties.keySet());
        }
        finally {
            releaseReadLock();
        }
    }
        
    /**
     * Entries with an existing name are overwritten and new names are added; a null map changes
     * nothing but still takes and frees the write lock.
     */
    void addOrUpdateServerProperties(Map<String, String> serverConfigParams) {
        try {
            acquireWriteLock();
            
            if(serverConfigParams != null) {
                serverProperties.putAll(serverConfigParams);
            }
        }
        finally {
            releaseWriteLock();
        }
    }
    
    void addOrUpdateClientAppProperties(Map<String, String> clientConfigParams) {
        try {
            acquireWriteLock();
            
            if(clientConfigParams != null) {
                clientAppProperties.putAll(clientConfigParams);
            }            
        }
        finally {
            releaseWriteLock();
        }
    }
    
        
    /**
     * Removing a name that is not present leaves the map unchanged.
     */
    void removeServerProperty(String propertyName) {
        try {
            acquireWriteLock();
            
            serverProperties.remove(propertyName);
        }
        finally {
            releaseWriteLock();
        }
    }
    
    void removeClientAppProperty(String propertyName) {
        try {
            acquireWriteLock();
            
            clientAppProperties.remove(propertyName);
        }
        finally {
            releaseWriteLock();
        }
    }
        
    /**
     * All names are removed under one write lock, so a reader sees either none or all of them
     * gone; for example, removing a and b from {a, b, c} leaves {c}.
     */
    void removeServerProperties(List<String> propertyNames) {
        try {
            acquireWriteLock();
            
            if(propertyNames != null) {
                for(String propertyName : propertyNames) {
                    serverProperties.remove(propertyName);
                }
            }           
        }
        finally {
            releaseWriteLock();
        }
    }
    
    void removeClientAppProperties(List<String> propertyNames) {
        try {
            acquireWriteLock();
            
            if(propertyNames != null) {
                for(String propertyName : propertyNames) {
                    clientAppProperties.remove(propertyName);                    
                }
            }            
        }
        finally {
            releaseWriteLock();
        }
    }
    
    /**
     * Both maps are cleared under one write lock, so no reader can see one map cleared and the
     * other still filled.
     */
    void clearAllProperties() {
        try {
            acquireWriteLock();
            
            clientAppProperties.clear();
            serverProperties.clear();
        }
        finally {
            releaseWriteLock();
        }
    }   
        
    private void acquireReadLock() {
        this.readWriteLock.readLock().lock();
    }
    
    private void releaseReadLock() {
        this.readWriteLock.readLock().unlock();
    }
    
    private void acquireWriteLock() {
        this.readWriteLock.writeLock().lock();
    }
    
    private void releaseWriteLock() {
        this.readWriteLock.writeLock().unlock();
    }

}
