/*
 * Keeps one process-wide EHCache CacheManager, built from konyEHCache.xml under the middleware
 * home, and stores values in a separate cache for each tenant. put, get and remove resolve the
 * current tenant's cache through getTenantCache, which creates a cache with fixed settings on
 * first use. Each of them records the cache it resolved in dataCache, and shutdown closes the
 * manager only once dataCache is set. Cache errors are logged and turned into null or false
 * results instead of being thrown.
 */
package com.solvavo.middleware.cache.impl;

import com.solvavo.middleware.cache.IKonyCache;
import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.PersistenceConfiguration;
import net.sf.ehcache.store.MemoryStoreEvictionPolicy;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Cache implementation using EHCache
 */

public class KonyEHCache implements IKonyCache{
   private static final Logger logger = Logger.getLogger(KonyEHCache.class); 
   /**
    * Read once at class load, so changing the log level later does not switch these debug messages
    * on or off.
    */
   private static final boolean isDebug = logger.isDebugEnabled();
   private static final String DEFAULT_CACHE_FILE_NAME = "konyEHCache.xml";
   /**
    * Passed to the CacheConfiguration constructor in createTenantCache, where the later
    * maxEntriesLocalHeap(20) call replaces it.
    */
   private static final int maxEntriesLocalHeap = 10000000;
    /**
     * Set by put, get and remove to the last cache they resolved; shutdown treats a non-null value
     * as a sign that the manager is in use.
     */
    private Cache dataCache;
    CacheManager cacheMgr= null;
    /**
     * Eager singleton: the constructor runs when the class is first loaded, so the configuration
     * file must exist by then.
     */
    private static final  KonyEHCache ehCache = new KonyEHCache();
    private static final String CACHE_NAME = "konyEHCache";
       
    private KonyEHCache(){
    	
    // Any failure here is only logged and leaves cacheMgr null; getTenantCache then returns null
    // and createTenantCache throws.
    InputStream fin = null;
    	try {
     if (cacheMgr == null) {
     String konyCacheLocation = null;
     konyCacheLocation = MiddlewareValidationListener.getMIDDLEWARE_HOME() + "/middleware/middleware-bootconfig/"+ DEFAULT_CACHE_FILE_NAME;
    	MiddlewareUtils.logInfo(logger, "Loading konyEHCache.xml cache file from classpath.");
    	fin = new FileInputStream(new File(konyCacheLocation));
    	this.cacheMgr = CacheManager.newInstance(fin);
    	
		// Closed as soon as the manager is built; the finally block closes the stream on every
		// path, including when reading fails.
		fin.close();
    } else {
    	this.dataCache = cacheMgr.getCache(CACHE_NAME);
    	if(isDebug && dataCache != null)
    		MiddlewareUtils.logDebug(logger,"EHCache configured successfully.");
    }
} catch (Exception e){
    	MiddlewareUtils.logError(logger,"Cache configuration failed with the error. "+e);
    }finally{
    	MiddlewareUtils.closeStreams(fin);
    }
    }
    
    	/**
    	 * returns the KonyEHCache object
    	 * @return the singleton instance
    	 */
    public static KonyEHCache getInstance(){
    	  return ehCache;
    }
    
     /**
      * The duration is not passed on, so expiry comes from the resolved cache's own settings,
      * which are eternal for caches made by createTenantCache.
      */
     @Override
     public void put(String key, Object obj, int duration){
    	  put(key,obj);
     }
     
    /**
     * Adds a value to cache with the given key
     */
    @Override
    public void put(String key, Object obj){
    	put(key, obj, null);
    }
 
    /**
     * A non-blank cacheName selects an existing named cache, otherwise the current tenant's cache
     * is used. If neither resolves, the value is not stored and no error is raised.
     */
    private void put(String key, Object obj,String cacheName){
    	
		Element dataElement = null;
		Cache cache = null;
        try {
			// The cache is resolved into a local so concurrent callers on different tenants
			// each use their own cache.
			if(StringUtils.isNotBlank(cacheName))
			cache = getCacheByName(cacheName);
			else
			cache = getTenantCache();
			
		if(cache != null){
            dataCache = cache;
            dataElement = new Element(key, obj);
            cache.put(dataElement);
		}
		}catch(IllegalArgumentException ile){
			MiddlewareUtils.logError(logger, "Exception while creating or updating tenantId cache.",ile);
			
		}catch(IllegalStateException ise){
			MiddlewareUtils.logError(logger, "Exception while creating or updating tenantId cache.",ise);
		}
        catch(CacheException ce){
        	MiddlewareUtils.logError(logger, "Exception while creating or updating tenantId cache.",ce);
        }
    if(isDebug)
    MiddlewareUtils.logDebug(logger, "Storing the object to EHCache with id: " + key);
}
     
    @Override
    public Object get(String key) {
    	return get(key,null);
    }
   
    /**
     * Returns the stored object, or null when the key is absent, no cache resolves, or EHCache
     * throws.
     */
    private Object get(String key,String cacheName){
    		Object value=null;
    		Cache cache = null;
    		try {
        		if(StringUtils.isNotBlank(cacheName))
        			cache = getCacheByName(cacheName);
        		else
        			cache = getTenantCache();
        			
    			// A null cache means lookup failed and was already logged; null is returned.
    			if(cache == null)
    				return null;
    			dataCache = cache;
    			if(isDebug)
    				MiddlewareUtils.logDebug(logger, "CacheName in get = "+ cache.getName());
	
    			Element element = cache.get(key);
    			if(element!=null){
    				 value = element.getObjectValue();
    			}
    		}catch(IllegalStateException ise){
    			MiddlewareUtils.logError(logger, "Exception while retriving from " + cache +" ehCahe for key : "+ key,ise);
    		}
    		 catch(CacheException ce){
    			MiddlewareUtils.logError(logger, "Exception while retriving from " + cache +" ehCahe for key : "+ key,ce);
         	
         }
    		if(isDebug)
    		MiddlewareUtils.logDebug(logger, value + " value retrived from CacheName "+ cache.getName());
    		
    	return value;
    	
    }
    /**
     * Removes a value with the given key from cache
     */
    @Override
    public boolean remove(String key) {
        // Removes from the current tenant's cache only; a null cache means nothing is removed.
        boolean isDeleted = false;
        Cache cache = getTenantCache();
        if(cache == null)
            return false;
        dataCache = cache;
       // EHCache returns false when the key was not present, so the result tells whether an entry
       // was actually removed.
       isDeleted = cache.remove(key);

        //If the current key is found in persistant store
        if(isDebug && isDeleted){
            MiddlewareUtils.logDebug(logger,key + " removed from CacheName " + cache.getName() + " " + isDeleted);
        }
        	return isDeleted;
    }
   
    
    
    /**
     * Eternal defaulted to true
     * 
     * @param tenantId
     * @return
     */
    public synchronized Cache createTenantCache(String tenantId) 
    {
    	// Returns the existing cache if one already has this name; the method is synchronized, so
    	// two callers cannot both build and add a cache for the same tenant.
    	Cache tenantCache = null;
    	if(StringUtils.isNotBlank(tenantId) && this.cacheMgr != null)
    	{
    		tenantCache = this.cacheMgr.getCache(tenantId);
    		if (tenantCache != null)
    			return tenantCache;
    		// LRU eviction, eternal entries and at most 20 entries on the heap, with LOCALTEMPSWAP
    		// persistence keeping up to 2,000,000 entries on local disk.
    		tenantCache = new Cache(new CacheConfiguration(tenantId, maxEntriesLocalHeap)       
    		.memoryStoreEvictionPolicy(MemoryStoreEvictionPolicy.LRU)
    		.eternal(true)       
    		.maxEntriesLocalHeap(20)       
    		.maxEntriesLocalDisk(2000000)
    		.transactionalMode("off")       
    		.persistence(new PersistenceConfiguration().strategy(PersistenceConfiguration.Strategy.LOCALTEMPSWAP)));

    		this.cacheMgr.addCache(tenantCache);

    		return tenantCache;
    	}
    	else
    	{
    		// Thrown when tenantId is blank or the manager was never created; getTenantCache
    		// catches it and returns null.
    		throw new NullPointerException("konyEHCache.xml not found.");
    	}
    }

    /**
     * Looks up the cache named by the current tenant id and creates it when missing. It returns
     * null if any exception occurs.
     */
    public Cache getTenantCache() {
    	String tenantId;
    	Cache cache = null;
    	try {
    		tenantId = MiddlewareUtils.getTenantId();
    		cache = cacheMgr.getCache(tenantId);
    		if (cache == null) {
    			MiddlewareUtils.logDebug(logger, tenantId + " cache not available and recreating cache.");
    			cache = createTenantCache(tenantId);
    		}
    	} catch(IllegalStateException ise) {
    		MiddlewareUtils.logError(logger, "IllegalStateException while getting the tenant cache.",ise);
    	} catch(ClassCastException cce) {
    		MiddlewareUtils.logError(logger, "ClassCastException while getting the tenant cache.",cce);
    	} catch(Exception ex) {
    		MiddlewareUtils.logError(logger, "Exception while getting the tenant cache.",ex);
    	}
    	return cache;
    }

    
     /**
      * Only finds existing caches and never creates one; a missing name is logged and returns
      * null.
      */
     public Cache getCacheByName(String cacheName) {
     	Cache cache = null;
     	try {
     		cache = cacheMgr.getCache(cacheName);
     		if (cache == null) {
     			throw new IllegalStateException("cache object not found in ehCache with the name " + cacheName);
     		}
     	} catch(IllegalStateException ise) {
     		MiddlewareUtils.logError(logger, "IllegalStateException while getting the tenant cache.",ise);
     	} catch(ClassCastException cce) {
     		MiddlewareUtils.logError(logger, "ClassCastException while getting the tenant cache.",cce);
     	}
     	return cache;
     }
    /**
     * Do operations for making tenants cache null
     * @param tenantId
     * @return true if cache removed successfully else false
     */
    public boolean removeTenantCache(String tenantId){
    	try {
            // Resolves the cache named by the given tenantId; a missing cache returns false.
            Cache tenantCache = (cacheMgr != null && StringUtils.isNotBlank(tenantId)) ? cacheMgr.getCache(tenantId) : null;
    		if (tenantCache == null)
    			return false;
    		// Locks on the cache object, so concurrent calls for the same tenant run the clearing
    		// and removal one at a time.
    		synchronized (tenantCache) {
    			tenantCache.removeAll();
    			// After removal, the next getTenantCache for this tenant creates a new, empty
    			// cache.
    			cacheMgr.removeCache(tenantId);
    			if (isDebug)
    				MiddlewareUtils.logDebug(logger, tenantId + " tenantId removed successfully from ehCache.");
    			return true;
    		}
    	} catch (IllegalStateException ioe) {
    		MiddlewareUtils.logError(logger, "Error while removeing tenantId from eHcache.");
    	}
    	return false;
	}
    
    
    /**
	 * Close all the cache configuration and setting the configuration request to null.
	 */
    @Override
	public void shutdown() {
		// Runs only after a put, get or remove has resolved a cache; it then sets dataCache to
		// null, so repeated calls do nothing.
		if(this.dataCache != null){
			this.cacheMgr.shutdown();
			if(isDebug)
				logger.debug("Cache Manager closed successfully... ");
			this.dataCache = null;
		}
	}
}
