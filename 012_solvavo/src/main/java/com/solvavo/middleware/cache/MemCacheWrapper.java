/*
 * Wraps a fixed pool of spymemcached clients as a single lazily created instance that stores,
 * fetches and deletes tenant-scoped cache entries. Client count, store timeout and attempt counts
 * are static fields, set once by the constructor from configuration and then read by every
 * operation. Each operation picks a client at random, rewrites the key through TenantUtilities,
 * and retries within a fixed budget. Before a store, the value already cached is read back, and
 * when both the old and new values are maps they are merged. Retries are split between store and
 * storebyNoofattempts.
 */
package com.solvavo.middleware.cache;

import com.solvavo.middleware.common.BaseSessionManager;
import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.factory.KonyAppFactory;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.solvavo.middleware.utilities.TenantUtilities;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.spy.memcached.AddrUtil;
import net.spy.memcached.MemcachedClient;
import net.spy.memcached.MemcachedNode;
import net.spy.memcached.NodeLocator;
import net.spy.memcached.OperationTimeoutException;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

public class MemCacheWrapper implements CacheInterface {
	
	private static final Logger LOGGER = Logger.getLogger(MemCacheWrapper.class);
	/**
	 * Read once when the class loads, so changing the log level later does not affect the blocks
	 * this flag guards.
	 */
	private static final boolean isDebug = LOGGER.isDebugEnabled();
	
	/**
	 * Shared by all threads and used only to pick a client index in getMemClient.
	 */
	public static final SecureRandom randomNumGen = new SecureRandom();
	/**
	 * Timeout in milliseconds for each set or delete future; the default is 300.
	 */
	private static int STORE_TIMEOUT = 300;
	private static int NO_OF_RETRIEVE_ATTEMPTS = 12; 
	private static int NO_OF_STORE_ATTEMPTS = 3; 
	/**
	 * Also the length of _memClients; getMemClient draws indexes from 0 to this value minus one.
	 */
	private static int NO_OF_MEMCACHE_CLIENTS = 1; 
	
	private static MemCacheWrapper _wrapper;
	/**
	 * Every client in the pool is built from the same cluster address list, so they differ only as
	 * separate connections.
	 */
	private MemcachedClient[] _memClients;
		
	private MemCacheWrapper() throws IOException{		
		String memCacheCluster = EnvironmentFactory.getEnvironment().getMemcacheCluster();
		
		// If is not Amazon S3 support then only load the ON-prem properties
		if(!MiddlewareUtils.isAmazonS3Support()){
			initializeOnpremMemcacheSettings();
		}
				
		try {
			// The pool size is read after the on-prem settings are loaded, so a configured client
			// count applies here.
			_memClients = new MemcachedClient[NO_OF_MEMCACHE_CLIENTS];
			for(int idx = 0; idx <= NO_OF_MEMCACHE_CLIENTS-1; idx++) {
				_memClients[idx] = new MemcachedClient(AddrUtil
					.getAddresses(memCacheCluster));
			}
		} catch (IOException ex) {
			LOGGER.error("Unable to initalize Memcache Client", ex);
			throw ex;
		}
	}
	
	private void initializeOnpremMemcacheSettings(){
		// These writes change static fields; they take effect only because getInstance builds the
		// single instance before any operation reads them.
		NO_OF_MEMCACHE_CLIENTS = getConfigProperty("memcache.no.of.clients", NO_OF_MEMCACHE_CLIENTS);		
		STORE_TIMEOUT = getConfigProperty("memcache.store.time", STORE_TIMEOUT);	
		NO_OF_STORE_ATTEMPTS = getConfigProperty("memcache.storeattempts", NO_OF_STORE_ATTEMPTS);	
		NO_OF_RETRIEVE_ATTEMPTS = getConfigProperty("memcache.retriveattempts", NO_OF_RETRIEVE_ATTEMPTS);		
	}
	
	private static int getConfigProperty(String propertyName, int defaultValue){
		// NumberUtils.toInt falls back to the default when the property is missing or not an
		// integer, so a value of "abc" for memcache.store.time leaves 300.
		int value = NumberUtils.toInt(ConfigUtility.getProperty(propertyName), defaultValue);
		LOGGER.debug("Memcache config " + propertyName + ": " + value);
		return value;
	}
	
	/**
	 * Synchronized so that concurrent first calls build only one instance and one client pool.
	 */
	public synchronized static MemCacheWrapper getInstance() throws IOException {
		if (_wrapper == null) {
			_wrapper = new MemCacheWrapper();
		}
		return _wrapper;
	}
	
	/**
	 * Tries up to NO_OF_RETRIEVE_ATTEMPTS times (12 by default), choosing a new random client each
	 * time, and returns null if every attempt gets null or throws.
	 */
	public Object retrieve(String key) {
		Object obj = null;
		// The key is rewritten with the tenant identifier, so the same plain key from different
		// tenants maps to different entries.
		String updatedkey = TenantUtilities.updateAndGetMemCacheKeyWithTenantIdentifier(key);
		for(int idx = 0; idx < NO_OF_RETRIEVE_ATTEMPTS; idx++) {
			MemcachedClient _memClient = getMemClient();				
			if (_memClient != null) {
				try {
					obj = _memClient.get(updatedkey);
					if(obj != null) {
						if(isDebug) {
							if(MiddlewareValidationListener.getKeyList().contains("cacheid")) {
								LOGGER.debug("Retrieved value from memcache node " + getMemcacheNode(_memClient, updatedkey) + " with Key: " + MiddlewareUtils.maskString(updatedkey) + " in " + (idx+1) + " attempt on Server Node Num: " + getSessionManager().getNodeNumber());
							} else if(MiddlewareValidationListener.getKeyList().contains("cacheid")) {
								LOGGER.debug("Retrieved value from memcache node " + getMemcacheNode(_memClient, updatedkey) + " with Key: " + updatedkey + " in " + (idx+1) + " attempt on Server Node Num: " + getSessionManager().getNodeNumber());
							}
						}
						break; // retrieval success, no need to execute further attempts
					} else {
						// A null result is logged as an error and retried, because a miss cannot
						// be told apart from a read that returned nothing; when the validation key
						// list has "cacheid", the key is masked in the log.
						if(MiddlewareValidationListener.getKeyList().contains("cacheid")) {
							LOGGER.error("Cache object from memcache node " + getMemcacheNode(_memClient, updatedkey) + " is null for Key: " + MiddlewareUtils.maskString(updatedkey) + " in " + (idx+1) + " attempt on Server Node Num: " + getSessionManager().getNodeNumber());
						} else {
							LOGGER.error("Cache object from memcache node " + getMemcacheNode(_memClient, updatedkey) + " is null for Key: " + updatedkey + " in " + (idx+1) + " attempt on Server Node Num: " + getSessionManager().getNodeNumber());
						}
					} 
				} catch (Exception e) {
					 // Exceptions are ignored until the last attempt, so only the final failure is
					 // logged.
					 if((idx+1) == NO_OF_RETRIEVE_ATTEMPTS) {
						 if(MiddlewareValidationListener.getKeyList().contains("cacheid")) {
							 LOGGER.debug("Unable to retrieve cache object from memcache node " + getMemcacheNode(_memClient, updatedkey) + " for Key: " + MiddlewareUtils.maskString(updatedkey) + " in " + (idx+1) + " attempt from Server Node Num: " + getSessionManager().getNodeNumber(), e);
						 } else {
							 LOGGER.error("Unable to retrieve cache object from memcache node " + getMemcacheNode(_memClient, updatedkey) + " for Key: " + updatedkey + " in " + (idx+1) + " attempt from Server Node Num: " + getSessionManager().getNodeNumber(), e);
						 }
					 }
				}
			}
		}
		return obj;
	}
	
	/**
	 * Returns false with no call to memcache when the key is null or blank, or when no client is
	 * returned. Otherwise makes one attempt and hands any failure to storebyNoofattempts.
	 */
	public boolean store(String key, Object value, int expiryinsec) {
		boolean success = false;
		if(key !=null && key.trim().length()>0) {
			MemcachedClient _memClient = getMemClient();
			String updatedkey = TenantUtilities.updateAndGetMemCacheKeyWithTenantIdentifier(key);
			if(isDebug){
				if(MiddlewareValidationListener.getKeyList().contains("cacheid")) {
					LOGGER.debug("Storing the object to Memcache node " + getMemcacheNode(_memClient, updatedkey) + " with Key: " + MiddlewareUtils.maskString(updatedkey) + " from Server Node Num: " + getSessionManager().getNodeNumber());
				} else {
					LOGGER.debug("Storing the object to Memcache node " + getMemcacheNode(_memClient, updatedkey) + " with Key: " + updatedkey + " from Server Node Num: " + getSessionManager().getNodeNumber());
				}
			}
			if (_memClient != null) {	
				try {
					// A timeout while reading the current value for the merge skips this first set
					// and goes straight to the retry path.
					value = mergeSessionData(_memClient, updatedkey , value);
				} catch (OperationTimeoutException ex) {
					LOGGER.error("Unable to read cached object from Memcache node " + getMemcacheNode(_memClient, updatedkey) + "  for Key: " + updatedkey + " in 1st attempt from Server Node Num: " + getSessionManager().getNodeNumber() + ". Attempting " + (NO_OF_STORE_ATTEMPTS-1) + " more times.",ex);
					return storebyNoofattempts(updatedkey, value, expiryinsec);
				}
				// The expiry is passed to memcache as given, in seconds.
				Future<Boolean> fbool = _memClient.set(updatedkey, expiryinsec, value);
				if (fbool != null) {
					try {
						// Waits at most STORE_TIMEOUT milliseconds; each failure caught below
						// leads to a retry whose result becomes the return value.
						success = fbool.get(STORE_TIMEOUT, TimeUnit.MILLISECONDS).booleanValue();
					} catch (OperationTimeoutException ex) {
						//if the storing operation fails attempt again for NO_OF_STORE_ATTEMPTS -1 times
						 success = storebyNoofattempts(updatedkey, value, expiryinsec); 
						LOGGER.error("Unable to store object in Memcache node " + getMemcacheNode(_memClient, updatedkey) + "  for Key: " + updatedkey + " in 1st attempt from Server Node Num: " + getSessionManager().getNodeNumber() + ". Attempting " + (NO_OF_STORE_ATTEMPTS-1) + " more times.",ex);
					} catch (TimeoutException ex) {
						 
						//if the storing operation fails attempt again for NO_OF_STORE_ATTEMPTS -1 times
						 success = storebyNoofattempts(updatedkey, value, expiryinsec); 
						LOGGER.error("Unable to store object in Memcache node " + getMemcacheNode(_memClient, updatedkey) + "  for Key: " + updatedkey + " in 1st attempt from Server Node Num: " + getSessionManager().getNodeNumber() + ". Attempting " + (NO_OF_STORE_ATTEMPTS-1) + " more times.",ex);
					} catch (ExecutionException e) {
						LOGGER.error("Unable to store object in Memcache node " + getMemcacheNode(_memClient, updatedkey) + "  for Key: " + updatedkey + " in 1st attempt from Server Node Num: " + getSessionManager().getNodeNumber() + ". Attempting " + (NO_OF_STORE_ATTEMPTS-1) + " more times.",e);
						//if the storing operation fails attempt again for NO_OF_STORE_ATTEMPTS -1 times
						 success = storebyNoofattempts(updatedkey, value, expiryinsec); 
					} catch (InterruptedException e) {
						 LOGGER.error("Unable to store object in Memcache node " + getMemcacheNode(_memClient, updatedkey) + "  for Key: " + updatedkey + " in 1st attempt from Server Node Num: " + getSessionManager().getNodeNumber() + ". Attempting " + (NO_OF_STORE_ATTEMPTS-1) + " more times.",e);
						//if the storing operation fails attempt again for NO_OF_STORE_ATTEMPTS -1 times
						 success = storebyNoofattempts(updatedkey, value, expiryinsec); 
					} 
				}	
			}
		}
		return success;
	}
	
	/**
	 * Makes up to NO_OF_STORE_ATTEMPTS - 1 further attempts; with the default of 3 that is
	 * attempts 2 and 3, and it stops at the first set that reports true. If the count is 1 or
	 * less, the loop never runs and false is returned.
	 */
	private boolean storebyNoofattempts (String key,  Object value, int expiryinsec) {
		boolean success = false;
		Future<Boolean> fbool = null;
		// One client is chosen for all retries, unlike retrieve and delete, which choose a new
		// client on each attempt.
		MemcachedClient _memClient = getMemClient();
		for(int idx = 1; (idx <= (NO_OF_STORE_ATTEMPTS-1)) && !success; idx++) {	
			try {
				// The merge is repeated on each attempt, so every retry folds in whatever is
				// cached at that moment.
				value = mergeSessionData(_memClient, key , value);
			} catch (OperationTimeoutException ex) {
				// A timed-out merge read uses up this attempt without sending a set.
				continue;
			}
			fbool = _memClient.set(key, expiryinsec, value);	
			if (fbool != null) {
				try {
					success = fbool.get(STORE_TIMEOUT, TimeUnit.MILLISECONDS).booleanValue();
					if(isDebug) {
						LOGGER.debug("Retrieval Operation for Key: " + 
								key + " from Memcache node " + getMemcacheNode(_memClient, key) + " from Server Node Num: " + getSessionManager().getNodeNumber() + " is " + success);
					}
				} catch (OperationTimeoutException ex) {
					// The last attempt is not logged here, because the summary after the loop
					// covers it.
					if(idx != (NO_OF_STORE_ATTEMPTS-1)) {
						LOGGER.error("Unable to store object in Memcache node " + getMemcacheNode(_memClient, key) + "  for Key: " + key + " in " + (idx+1) + " attempt from Server Node Num: " + getSessionManager().getNodeNumber(),ex);
					}
				} catch (TimeoutException ex) {
					if(idx != (NO_OF_STORE_ATTEMPTS-1)) {
						LOGGER.error("Unable to store object in Memcache node " + getMemcacheNode(_memClient, key) + "  for Key: " + key + " in " + (idx+1) + " attempt from Server Node Num: " + getSessionManager().getNodeNumber(),ex);
					}
				} catch (ExecutionException ex) {
					if(idx != (NO_OF_STORE_ATTEMPTS-1)) {
						LOGGER.error("Unable to store object in Memcache node " + getMemcacheNode(_memClient, key) + "  for Key: " + key + " in " + (idx+1) + " attempt from Server Node Num: " + getSessionManager().getNodeNumber(),ex);
					}
				} catch (InterruptedException e) {
					if(idx != (NO_OF_STORE_ATTEMPTS-1)) {
						LOGGER.error("Unable to store object in Memcache node " + getMemcacheNode(_memClient, key) + "  for Key: " + key + " in " + (idx+1) + " attempt from Server Node Num: " + getSessionManager().getNodeNumber(),e);
					}
				}
			}	
		}
		if(!success) {
			LOGGER.error("Unable to store object in Memcache node " + getMemcacheNode(_memClient, key) + "  for Key: " + key + " in " + NO_OF_STORE_ATTEMPTS + " attempts from Server Node Num: " + getSessionManager().getNodeNumber());
		}
		return success;
	}
	
	/**
	 * With one client the index is always 0; with three, nextInt(3) returns 0, 1 or 2.
	 */
	public MemcachedClient getMemClient() {
		int memcachClientPos = 0;
		if(NO_OF_MEMCACHE_CLIENTS>1) {
			memcachClientPos = randomNumGen.nextInt(NO_OF_MEMCACHE_CLIENTS);
		}
		LOGGER.debug("Selected the client no: " + memcachClientPos);
		return _memClients[memcachClientPos];
	}
	
	/**
	 * Returns the result of the first delete that completes within STORE_TIMEOUT, even when that
	 * result is false; only exceptions and timeouts lead to another try. Returns false once
	 * NO_OF_RETRIEVE_ATTEMPTS tries have all failed.
	 */
	public boolean delete(String key) {
		Future<Boolean> futureBool = null;
		for(int idx = 0; idx < NO_OF_RETRIEVE_ATTEMPTS; idx++) {
			MemcachedClient _memClient = getMemClient();
			if ((_memClient != null)) {
				String updatedkey = TenantUtilities.updateAndGetMemCacheKeyWithTenantIdentifier(key);
				futureBool = _memClient.delete(updatedkey);
				try {
					return futureBool.get(STORE_TIMEOUT,
							TimeUnit.MILLISECONDS).booleanValue();
				} catch (InterruptedException | ExecutionException
						| TimeoutException e) {
					// try the next attempt
				}
				
			}
		}
		return false;
	}

	
	/**
	 * Shuts down every client in the pool; this instance still holds the closed clients
	 * afterwards.
	 */
	public void shutdown() {
		if((_memClients != null) && (_memClients.length>0)) {
			for(int i=0; i<_memClients.length; i++) {
				_memClients[i].shutdown();
			}
		}
	}
	
	/**
	 * Used only in log text; gives "NA " unless the locator has a primary node for the key with an
	 * InetSocketAddress.
	 */
	private String getMemcacheNode(MemcachedClient memCacheClient, String key) {
		String nodeNum = "NA ";
		NodeLocator nodeLocator = memCacheClient.getNodeLocator();
		if (nodeLocator != null) {
			MemcachedNode node = nodeLocator.getPrimary(key);
			if (node != null) {
				SocketAddress socketAddress = node.getSocketAddress();
				if (socketAddress != null
						&& socketAddress instanceof InetSocketAddress) {
					InetSocketAddress address = (InetSocketAddress) socketAddress;
					nodeNum = address.toString();
				}
			}
		}
		return nodeNum;
	}
	
	/**
	 * Used only to get the server node number for log messages.
	 */
	private BaseSessionManager getSessionManager() {
		return KonyAppFactory.getSessionManagerInstance();
	}
	
	
	
	/**
	 * When the cached value and the new value are both maps, returns the cached map with the new
	 * entries added, otherwise returns the new value unchanged. For example, cached {a=1, b=2} and
	 * new {b=3, c=4} give {a=1, b=3, c=4}. Entries missing from the new map are kept, so a store
	 * of a map never removes keys.
	 */
	private Object mergeSessionData(MemcachedClient _memClient,String key ,Object value){
		
		LOGGER.debug("merging Session, key :  " + key + " value : " + value );
		// Each get here is a separate network read, and any of them can throw the
		// OperationTimeoutException that the callers catch.
		if( _memClient.get(key) !=null && _memClient.get(key) instanceof Map && value instanceof Map ) {
			Map currentMap =(Map)_memClient.get(key);
			// The map that is changed is the one just read from the cache, not the caller's value.
			currentMap.putAll((Map)value);
			return currentMap;
			
		}
		
		return value;
	}

}
