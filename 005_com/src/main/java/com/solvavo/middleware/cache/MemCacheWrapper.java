/*
 * Wraps one or more spymemcached clients, all pointed at the cluster address list from the
 * environment, behind the retrieve, store and delete operations. A single shared instance is built
 * lazily by getInstance. The constructor first loads on-premise tuning properties into static
 * fields and only then sizes and fills the client array, so those settings must be read before any
 * client exists. Each operation picks a client at random through getMemClient and then retries a
 * configured number of times, waiting up to STORE_TIMEOUT milliseconds on store and delete
 * futures. Keys in log lines go through keyForLog, which masks them when the validation key list
 * contains "cacheid".
 */
package com.solvavo.middleware.cache;

import com.solvavo.middleware.common.BaseSessionManager;
import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.factory.KonyAppFactory;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.security.SecureRandom;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.spy.memcached.AddrUtil;
import net.spy.memcached.MemcachedClient;
import net.spy.memcached.MemcachedNode;
import net.spy.memcached.NodeLocator;
import net.spy.memcached.OperationTimeoutException;

import org.apache.log4j.Logger;

public class MemCacheWrapper implements CacheInterface {

    private static final Logger logger = Logger.getLogger(MemCacheWrapper.class);
    
    /**
     * Read once at class load, so raising the log level to debug later does not turn these debug
     * lines on.
     */
    private static final boolean isDebug = logger.isDebugEnabled();

    /**
     * Used only to pick a client index in getMemClient.
     */
    public static final SecureRandom randomNumGen = new SecureRandom();

	/**
	 * Milliseconds to wait on each store or delete future; memcache.store.time may overwrite it.
	 */
	private static int STORE_TIMEOUT = 300;

	/**
	 * Number of gets tried by retrieve, and also the number of deletes tried by delete.
	 */
	private static int NO_OF_RETRIEVE_ATTEMPTS = 12;

	/**
	 * Total store attempts counting the first one, so storebyNoofattempts makes this minus one
	 * more; with 3 that is 1 initial set plus 2 retries.
	 */
	private static int NO_OF_STORE_ATTEMPTS = 3;
	
	/**
	 * Size of the client array, which must be at least 1 because getMemClient always reads index 0
	 * when there is only one slot.
	 */
	private static int NO_OF_MEMCACHE_CLIENTS = 1;

	private static MemCacheWrapper _wrapper = null;

	/**
	 * Every slot holds its own client connected to the same address list.
	 */
	private MemcachedClient[] _memClients = null;

	private MemCacheWrapper() throws IOException {		
		// The cluster string is handed to AddrUtil.getAddresses, which expects a list of host:port
		// entries.
		String memCacheCluster = EnvironmentFactory.getEnvironment().getMemcacheCluster();
		// Initialize on-premise memcache settings
		if(!MiddlewareUtils.isAmazonS3Support()){
			// With S3 support on, the properties are skipped and the static initial values stay in
			// force.
			initializeOnpremMemcacheSettings();
		}
		try {
			// Sized only after the properties load, so memcache.no.of.clients decides how many
			// clients are built.
			this._memClients = new MemcachedClient[NO_OF_MEMCACHE_CLIENTS];
			// we create multiple memcache clients
			for (int idx = 0; idx <= NO_OF_MEMCACHE_CLIENTS - 1; idx++) {
				_memClients[idx] = new MemcachedClient(AddrUtil.getAddresses(memCacheCluster));
			}
		} catch (IOException ex) {
			logger.error("Unable to initalize Memcache Client", ex);
			// Rethrown so getInstance leaves _wrapper null and a later call tries to build it
			// again.
			throw ex;
		}
	}

	/**
	 * Each property is parsed on its own, so a blank, missing or non-numeric value only affects
	 * its own field, which keeps its current value.
	 */
	private void initializeOnpremMemcacheSettings() {
		// Load number of Memcache Clients
		try {
			String configProperty = ConfigUtility.getProperty("memcache.no.of.clients");
			if (configProperty != null && configProperty.trim().length() != 0) {
				// Taken as given with no range check; the value becomes the array length and the
				// bound passed to nextInt.
				NO_OF_MEMCACHE_CLIENTS = Integer.parseInt(configProperty);
				if(isDebug){
					logger.debug("No .of memcache clients: "+NO_OF_MEMCACHE_CLIENTS);
				}
			} else {
				logger.info("memcache.no.of.clients not found in middleware properties. Using default 3 clients");
			}

		} catch (NumberFormatException ex) {
			logger.error("memcache.no.of.clients not found in middleware properties. Using default 3 clients",ex);
		}
		
		// Time period in milliseconds to wait for a store operation
		try {
			String configProperty = ConfigUtility.getProperty("memcache.store.time");
			if (configProperty != null && configProperty.trim().length() != 0) {
				STORE_TIMEOUT = Integer.parseInt(configProperty);
				if(isDebug){
					logger.debug("store time out: "+STORE_TIMEOUT);
				}
			} else {
				logger.error("memcache.store.time not found in middleware properties. Using default 100 milliseconds");
			}
		} catch (NumberFormatException ex) {
			logger.info("memcache.store.time not found in middleware properties. Using default 100 milliseconds",ex);
		}

		// No. of attempts to store the object in case of failures
		try {
			String configProperty = ConfigUtility.getProperty("memcache.storeattempts");
			if (configProperty != null && configProperty.trim().length() != 0) {
				NO_OF_STORE_ATTEMPTS = Integer.parseInt(configProperty);
				if(isDebug){
					logger.debug("No .of store attempts: "+ NO_OF_STORE_ATTEMPTS);
				}
			} else {
				logger.info("memcache.storeattempts not found in middleware properties. Using default 3 attempts");
			}

		} catch (NumberFormatException ex) {
			logger.error("memcache.storeattempts not found in middleware properties. Using default 3 attempts",ex);
		}
		
		//No. of attempts to Retrieve the object in case of failures
		try {
			String configProperty = ConfigUtility.getProperty("memcache.retriveattempts");
			if (configProperty != null && configProperty.trim().length() != 0) {
				NO_OF_RETRIEVE_ATTEMPTS = Integer.parseInt(configProperty);
				if(isDebug){
					logger.debug("No .of retrieve attempts: "+ NO_OF_RETRIEVE_ATTEMPTS);
				}
			} else {
				logger.info("memcache.retriveattempts not found in middleware properties. Using default 3 attempts");
			}

		} catch (NumberFormatException ex) {
			logger.info("memcache.retriveattempts not found in middleware properties. Using default 3 attempts",ex);
		}
	}

	/**
	 * Synchronized so that concurrent first calls build only one wrapper; if the constructor
	 * throws, nothing is cached.
	 */
	public synchronized static MemCacheWrapper getInstance() throws IOException {
		if (_wrapper == null)
			_wrapper = new MemCacheWrapper();
		return _wrapper;
	}

	@Override
	public Object retrieve(String key) {
		// Try to get the cache information by retrieving cache data from the (next memcache) node 
		Object obj = null;
		// Each attempt may pick a different client. A null result is treated as a failure and
		// tried again, so a key that is simply absent costs every attempt, for example 12 gets
		// with the initial setting. If every attempt fails, the method returns null.
		for (int idx = 0; idx < NO_OF_RETRIEVE_ATTEMPTS; idx++) {
			MemcachedClient _memClient = getMemClient();
			if (_memClient != null) {
				try {
					obj = _memClient.get(key);
					if (obj != null) {
						if(isDebug){
							logger.debug("Retrieved value from memcache node "+getMemcacheNode(_memClient, key)+" with Key: "+keyForLog(key)+" in "+(idx + 1)+" attempt on Server Node Num: " + getSessionManager().getNodeNumber());
						}
						break;
					}else{
						logger.error("Cache object from memcache node "+getMemcacheNode(_memClient, key)+" is null for Key: "+keyForLog(key)+" in "+(idx + 1)+" attempt on Server Node Num: " + getSessionManager().getNodeNumber());
					}
				}catch (Exception e) {
					// Exceptions are silent until the final attempt, which is the only one that
					// logs.
					if(idx+1 == NO_OF_RETRIEVE_ATTEMPTS){
						if (MiddlewareValidationListener.getKeyList().contains("cacheid")){
							logger.debug("Unable to retrieve cache object from memcache node "+getMemcacheNode(_memClient, key)+" for Key: "+MiddlewareUtils.maskString(key)+" in "+(idx + 1)+" attempt from Server Node Num: " + getSessionManager().getNodeNumber(), e);
						}else{
							logger.error("Unable to retrieve cache object from memcache node "+getMemcacheNode(_memClient, key)+" for Key: "+key+" in "+(idx + 1)+" attempt from Server Node Num: " + getSessionManager().getNodeNumber(), e);
						}
					}
				}
			}
		}
		return obj;
	}

	@Override
	public boolean store(String key, Object value, int expiryinsec) {
		// This method stores the cache information to (next memcache) node
		boolean success = false;
		// A null or blank key returns false without contacting memcache.
		if (key != null && key.trim().length() > 0) {
			// Select a memcache client from the cluster and storing the object
			MemcachedClient _memClient = getMemClient();
			if(isDebug){
				logger.debug("Storing the object to Memcache node "+getMemcacheNode(_memClient, key)+" with Key: "+keyForLog(key)+" from Server Node Num: " + getSessionManager().getNodeNumber());
			}
			if (_memClient != null) {
				// set is asynchronous; the call waits on the returned future for at most
				// STORE_TIMEOUT milliseconds.
				Future<Boolean> fbool = _memClient.set(key, expiryinsec, value);
				if (fbool != null) {
					try {
						// Specifies the maximum amount of time to wait for this operation to complete
						success = fbool.get(STORE_TIMEOUT, TimeUnit.MILLISECONDS);
					} catch (OperationTimeoutException ex) {
						// Each of the four failure types hands off to the retry routine, and its
						// outcome becomes the return value. A future that completes with false
						// raises nothing, so it is returned with no retry.
						success = storebyNoofattempts(key, value, expiryinsec);
						logger.error("Unable to store object in Memcache node "+getMemcacheNode(_memClient, key)+"  for Key: "+keyForLog(key)+" in 1st attempt from Server Node Num: "+getSessionManager().getNodeNumber()+". Attempting "+(NO_OF_STORE_ATTEMPTS - 1)+" more times.", ex);
					} catch (TimeoutException ex) {
						success = storebyNoofattempts(key, value, expiryinsec);
						logger.error("Unable to store object in Memcache node "+getMemcacheNode(_memClient, key)+"  for Key: "+keyForLog(key)+" in 1st attempt from Server Node Num: "+getSessionManager().getNodeNumber()+". Attempting "+(NO_OF_STORE_ATTEMPTS - 1)+" more times.", ex);
					} catch (ExecutionException e) {
						logger.error("Unable to store object in Memcache node "+getMemcacheNode(_memClient, key)+"  for Key: "+keyForLog(key)+" in 1st attempt from Server Node Num: "+getSessionManager().getNodeNumber()+". Attempting "+(NO_OF_STORE_ATTEMPTS - 1)+" more times.", e);
						success = storebyNoofattempts(key, value, expiryinsec);
					} catch (InterruptedException e) {
						logger.error("Unable to store object in Memcache node "+getMemcacheNode(_memClient, key)+"  for Key: "+keyForLog(key)+" in 1st attempt from Server Node Num: "+getSessionManager().getNodeNumber()+". Attempting "+(NO_OF_STORE_ATTEMPTS - 1)+" more times.", e);
						success = storebyNoofattempts(key, value, expiryinsec);
					}
				}
			}
		}
		return success;
	}

	/**
	 * Picks one client up front and reuses it for every retry. Once a set succeeds, the remaining
	 * iterations do nothing. If NO_OF_STORE_ATTEMPTS is 1, the loop never runs and the method
	 * returns false.
	 */
	private boolean storebyNoofattempts(String key, Object value, int expiryinsec){
		// idx starts with 1 since 0th attempt has happened before this method
		boolean success = false;
		Future<Boolean> fbool = null;
		MemcachedClient _memClient = getMemClient();
		for (int idx = 1; idx <= NO_OF_STORE_ATTEMPTS - 1; idx++) {
			if(!success){
			fbool = _memClient.set(key, expiryinsec, value);
			if (fbool != null) {
				try {
					success = fbool.get(STORE_TIMEOUT, TimeUnit.MILLISECONDS);
					if(isDebug){
						logger.debug("Retrieval Operation for Key: "+keyForLog(key)+" from Memcache node "+getMemcacheNode(_memClient, key)+" from Server Node Num: " + getSessionManager().getNodeNumber()+" is "+success);
					}
				}catch (OperationTimeoutException ex) {
					// The failure of the final retry is not logged here, because the summary line
					// after the loop covers it.
					if(idx != NO_OF_STORE_ATTEMPTS - 1)
						logger.error("Unable to store object in Memcache node "+getMemcacheNode(_memClient, key)+"  for Key: "+keyForLog(key)+" in "+(idx + 1)+" attempt from Server Node Num: "+getSessionManager().getNodeNumber(), ex);
				} catch (TimeoutException ex) {
					if(idx != NO_OF_STORE_ATTEMPTS - 1)
						logger.error("Unable to store object in Memcache node "+getMemcacheNode(_memClient, key)+"  for Key: "+keyForLog(key)+" in "+(idx + 1)+" attempt from Server Node Num: "+getSessionManager().getNodeNumber(), ex);
				} catch (ExecutionException ex) {
					if(idx != NO_OF_STORE_ATTEMPTS - 1)
						logger.error("Unable to store object in Memcache node "+getMemcacheNode(_memClient, key)+"  for Key: "+keyForLog(key)+" in "+(idx + 1)+" attempt from Server Node Num: "+getSessionManager().getNodeNumber(), ex);
				}catch (InterruptedException e) {
					if(idx != NO_OF_STORE_ATTEMPTS - 1)
						logger.error("Unable to store object in Memcache node "+getMemcacheNode(_memClient, key)+"  for Key: "+keyForLog(key)+" in "+(idx + 1)+" attempt from Server Node Num: "+getSessionManager().getNodeNumber(), e);
				}
			}			
		}
		}
		// Reports the total count; with 3 it says 3 attempts, the initial set plus two retries.
		if(!success){
			logger.error("Unable to store object in Memcache node "+getMemcacheNode(_memClient, key)+"  for Key: "+keyForLog(key)+" in "+NO_OF_STORE_ATTEMPTS+" attempts from Server Node Num: "+getSessionManager().getNodeNumber());
		}
		return success;
	}
	
	/**
	 * With one client this always returns slot 0. Otherwise the choice is uniform; with 4 clients,
	 * nextInt(4) yields a slot from 0 to 3.
	 */
	public MemcachedClient getMemClient() {
		// Select a memcache client from the cluster
		int memcachClientPos = 0;
		if(NO_OF_MEMCACHE_CLIENTS > 1){
			memcachClientPos = randomNumGen.nextInt(NO_OF_MEMCACHE_CLIENTS);
		}
		if(isDebug){
			logger.debug("Selected the client no: "+ memcachClientPos);
		}
		return _memClients[memcachClientPos];
	}

	@Override
	public boolean delete(String key) {
		// Borrows the retrieve attempt count and the store timeout. The first future that
		// completes decides the result, true or false, and a false is not retried. Interrupts,
		// execution failures and timeouts are dropped and move on to the next attempt; after all
		// attempts the result is false.
		for (int idx = 0; idx < NO_OF_RETRIEVE_ATTEMPTS; idx++) {
			MemcachedClient _memClient = getMemClient();
			if (_memClient != null) {
				Future<Boolean> futureBool = _memClient.delete(key);
				try {
					return futureBool.get(STORE_TIMEOUT, TimeUnit.MILLISECONDS);
				} catch (InterruptedException ex) {
					
				} catch (ExecutionException ex) {

				} catch (TimeoutException ex) {
					
				}
			}
		}
		return false;
	}
	
	/**
	 * The array is filled by the constructor, so each slot holds a client whenever construction
	 * finished.
	 */
	public void shutdown() {
		if( _memClients != null && _memClients.length > 0 ) {
			for(int i=0; i< _memClients.length; i++) {
				_memClients[i].shutdown();
			}
		}
	}
	
	/** The key as the logs show it: masked when the validation key list contains "cacheid". */
	private static String keyForLog(String key) {
		return MiddlewareValidationListener.getKeyList().contains("cacheid") ? MiddlewareUtils.maskString(key) : key;
	}

	/**
	 * Used only for log text. It returns the string form of the InetSocketAddress of the primary
	 * node that the client's locator maps the key to. It returns "NA " when the locator or node is
	 * null, or when the address is not an InetSocketAddress.
	 */
	private String getMemcacheNode(MemcachedClient memCacheClient, String key){
		String nodeNum = "NA ";
		NodeLocator nodeLocator = memCacheClient.getNodeLocator();
		if (nodeLocator != null) {
			MemcachedNode node = nodeLocator.getPrimary(key);
			if (node != null) {
				SocketAddress socketAddress = node.getSocketAddress();
				if(socketAddress != null && socketAddress instanceof InetSocketAddress){
					InetSocketAddress address = (InetSocketAddress)socketAddress;
					nodeNum = address.toString();
				}
			}
		}
		return nodeNum;
	}
	
	/**
	 * Looked up on every call; callers use it only for the node number in log messages.
	 */
	private BaseSessionManager getSessionManager() {
        return KonyAppFactory.getSessionManagerInstance();
    }
}
