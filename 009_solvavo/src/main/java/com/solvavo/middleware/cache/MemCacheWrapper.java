/*
 * Wraps a pool of spymemcached clients behind a lazily created singleton that gets, sets and
 * deletes cached objects. The constructor reads the client count, store timeout and attempt counts
 * from configuration into static fields, then opens every client in the pool against the same
 * cluster address list. Each operation asks getMemClient for a randomly chosen pool member.
 * Retrieve and delete loop up to the retrieve-attempt count, while store makes one timed set and
 * passes any exception to storebyNoofattempts for the remaining attempts. Keys are masked in some
 * log lines when the validation listener's key list contains "cacheid".
 */
package com.solvavo.middleware.cache;

import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.common.SessionManager;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.spy.memcached.AddrUtil;
import net.spy.memcached.MemcachedClient;
import net.spy.memcached.OperationTimeoutException;

import org.apache.log4j.Logger;

/**
 * Class responsible for fetching and storing objects from memcache cluster.
 */
public class MemCacheWrapper implements CacheInterface {
	private static final Logger logger = Logger.getLogger(MemCacheWrapper.class);
	/**
	 * Evaluated once at class load, so a later change of the log level does not switch debug
	 * logging on or off here.
	 */
	private static final boolean isDebug = logger.isDebugEnabled();
	/**
	 * Read once at class load and handed to AddrUtil for every client in the pool.
	 */
	private static final String MEMCACHE_ADDRESSES = ConfigUtility.getProperty("memcache.cluster");
	/**
	 * Milliseconds, the bound on waiting for each set or delete future; the constructor may
	 * overwrite this class default.
	 */
	private static int STORE_TIMEOUT = 300;
	/**
	 * Also bounds the attempt loop in delete.
	 */
	private static int NO_OF_RETRIEVE_ATTEMPTS = 12;
	private static int NO_OF_STORE_ATTEMPTS = 3;
	/**
	 * Pool size, which is also the exclusive upper bound of the random index in getMemClient.
	 */
	private static int NO_OF_MEMCACHE_CLIENTS = 1;
	/**
	 * Assigned only inside the synchronized getInstance, so at most one instance is built.
	 */
	private static MemCacheWrapper _wrapper = null;
	private MemcachedClient[] _memClients;

	/**
	 * The settings are static, so a successful parse overwrites the class defaults for the whole
	 * JVM; the client count must be read first because it sizes the array below.
	 */
	private MemCacheWrapper() throws IOException {
		String configProperty = "";
		try {
			configProperty = ConfigUtility.getProperty("memcache.no.of.clients");
			// A missing or blank value keeps the current static value, and a non-numeric one
			// reaches the catch and also keeps it.
			if (configProperty != null && configProperty.trim().length() != 0) {
				// A value of 0 leaves the pool empty, and getMemClient then throws
				// ArrayIndexOutOfBoundsException on index 0.
				NO_OF_MEMCACHE_CLIENTS = Integer.parseInt(configProperty);
				if (isDebug)
					logger.debug("No .of memcache clients: " + NO_OF_MEMCACHE_CLIENTS);
			} else
				logger.error("memcache.no.of.clients not found in middleware properties. Using default 3 clients");
		} catch (NumberFormatException ex) {
			logger.error("memcache.no.of.clients not found in middleware properties. Using default 3 clients", ex);
		}
		try {
			configProperty = ConfigUtility.getProperty("memcache.store.time");
			if (configProperty != null && configProperty.trim().length() != 0) {
				STORE_TIMEOUT = Integer.parseInt(configProperty);
				if (isDebug)
					logger.debug("store time out: " + STORE_TIMEOUT);
			} else
				logger.error("memcache.store.time not found in middleware properties. Using default 100 milliseconds");
		} catch (NumberFormatException ex) {
			logger.error("memcache.store.time not found in middleware properties. Using default 100 milliseconds",
					ex);
		}
		try {
			// All clients receive the same address list, so the pool adds connections to one
			// cluster, not separate servers.
			_memClients = new MemcachedClient[NO_OF_MEMCACHE_CLIENTS];
			for (int idx = 0; idx <= NO_OF_MEMCACHE_CLIENTS - 1; idx++) {
				_memClients[idx] = new MemcachedClient(AddrUtil.getAddresses(MEMCACHE_ADDRESSES));
			}
		} catch (IOException ex) {
			logger.error("Unable to initalize Memcache Client", ex);
			// Rethrowing leaves _wrapper null in getInstance, so a later getInstance call tries
			// construction again.
			throw ex;
		}
		try {
			// Reached only if every client was created, so after an IOException the attempt counts
			// are never read.
			configProperty = ConfigUtility.getProperty("memcache.storeattempts");
			if (configProperty != null && configProperty.trim().length() != 0) {
				NO_OF_STORE_ATTEMPTS = Integer.parseInt(configProperty);
				if (isDebug)
					logger.debug("No .of store attempts: " + NO_OF_STORE_ATTEMPTS);
			} else
				logger.error("memcache.storeattempts not found in middleware properties. Using default 3 attempts");
		} catch (NumberFormatException ex) {
			logger.error("memcache.storeattempts not found in middleware properties. Using default 3 attempts", ex);
		}
		try {
			configProperty = ConfigUtility.getProperty("memcache.retriveattempts");
			if (configProperty != null && configProperty.trim().length() != 0) {
				NO_OF_RETRIEVE_ATTEMPTS = Integer.parseInt(configProperty);
				if (isDebug)
					logger.debug("No .of retrieve attempts: " + NO_OF_RETRIEVE_ATTEMPTS);
			} else
				logger.error("memcache.retriveattempts not found in middleware properties. Using default 3 attempts");
		} catch (NumberFormatException ex) {
			logger.error("memcache.retriveattempts not found in middleware properties. Using default 3 attempts", ex);
		}
	}

	/**
	 * 
	 * @return the singleton instance of the memcache wrapper.
	 * @throws IOException if the memcache clients cannot be created
	 */
	public synchronized static MemCacheWrapper getInstance() throws IOException {
		if (_wrapper == null) {
			_wrapper = new MemCacheWrapper();
		}
		return _wrapper;
	}

	/**
	 * Method to retrieve the specified object from the cache
	 */
	@Override
	public Object retrieve(String key) {
		Object obj = null;
		MemcachedClient _memClient;
		// Each attempt may draw a different client from the pool.
		for (int idx = 0; idx < NO_OF_RETRIEVE_ATTEMPTS; idx++) {
			_memClient = getMemClient();
			if (_memClient != null) {
				try {
					obj = _memClient.get(key);
					// A null from get is a cache miss and is returned at once; only an exception
					// leads to another attempt.
					if (obj == null) {
						if (MiddlewareValidationListener.getKeyList().contains("cacheid"))
							logger.debug("Cache object from memcache is null for cacheID: " + MiddlewareUtils.maskString(key) + " on Node.");
						else
							logger.error("Cache object from memcache is null for cacheID: " + key + " on Node.");
					} else {
						if (isDebug)
							logger.debug(
									"retrieved Object from memcache with Key: " + key + " on Node Num: " + SessionManager.getNodeNumber());
					}
					return obj;
				} catch (Exception e) {
					// Only the final failed attempt is logged; after it, obj is still null because
					// get never assigned it.
					if ((idx + 1) == NO_OF_RETRIEVE_ATTEMPTS) {
						if (MiddlewareValidationListener.getKeyList().contains("cacheid"))
							logger.debug("Unable to retrieve cache object from memcache for cacheID: " + MiddlewareUtils.maskString(key) +
								 " in " + (idx + 1) + " attempt on Node Num: " + SessionManager.getNodeNumber(), e);
						else
							logger.error("Unable to retrieve cache object from memcache for cacheID: " + key + " in " + (idx + 1) +
							" attempt on Node Num: " + SessionManager.getNodeNumber(), e);
					}
				}
			}
		}
		return obj;
	}

	/**
	 * Method to store specified object into the cache. The store attempts are based on the configuration value
	 * in middleware.properties
	 */
	@Override
	public boolean store(String key, Object value, int expiryinsec) {
		boolean success = false;
		// A null or blank key returns false without contacting memcache.
		if (key == null || key.trim().length() <= 0)
			return success;
		if (isDebug) {
			if (MiddlewareValidationListener.getKeyList().contains("cacheid"))
				logger.debug("Storing the object to MemCache with id: " + MiddlewareUtils.maskString(key));
			else
				logger.debug("Storing the object to MemCache with id: " + key);
		}
		MemcachedClient _memClient = getMemClient();
		if (_memClient != null) {
			// set is asynchronous; the future resolves to the server's acknowledgement.
			Future<Boolean> fbool = _memClient.set(key, expiryinsec, value);
			if (fbool != null) {
				try {
					// A false acknowledgement is returned as is; only the exceptions below lead to
					// further attempts.
					success = fbool.get(STORE_TIMEOUT, TimeUnit.MILLISECONDS);
				} catch (OperationTimeoutException ex) {
					// OperationTimeoutException is an unchecked spymemcached exception, so it is
					// caught alongside the checked TimeoutException.
					success = storebyNoofattempts(key, value, expiryinsec);
				} catch (TimeoutException ex) {
					success = storebyNoofattempts(key, value, expiryinsec);
				} catch (ExecutionException e) {
					logger.error("Unable to store object in memcached for key: "
							+ (MiddlewareValidationListener.getKeyList().contains("cacheid") ? MiddlewareUtils.maskString(key) : key)
							+ " in 1st attempt. \nAttempting "
							+ (NO_OF_STORE_ATTEMPTS - 1) + " more times on Node.", e);
					success = storebyNoofattempts(key, value, expiryinsec);
				} catch (InterruptedException e) {
					logger.error("Unable to store object in memcached for key: " + key + " in 1st attempt. \nAttempting "
							+ (NO_OF_STORE_ATTEMPTS - 1) + " more times on Node.", e);
					success = storebyNoofattempts(key, value, expiryinsec);
				}
			}
		}
		return success;
	}

	/**
	 * Makes NO_OF_STORE_ATTEMPTS - 1 further attempts, so with 3 configured idx runs 1 and 2 for
	 * three attempts in total, and with 1 configured the loop is skipped and false is returned.
	 */
	private boolean storebyNoofattempts(String key, Object value, int expiryinsec) {
		boolean success = false;
		Future<Boolean> fbool = null;
		for (int idx = 1; idx <= NO_OF_STORE_ATTEMPTS - 1; idx++) {
			// Draws a new random client on every attempt.
			fbool = getMemClient().set(key, expiryinsec, value);
			if (fbool != null) {
				try {
					success = (fbool.get(STORE_TIMEOUT, TimeUnit.MILLISECONDS)).booleanValue();
					// Leaves the loop on the first future that completes, even when it reports
					// false.
					break;
				} catch (OperationTimeoutException ex) {
					// Non-final attempts log here with idx + 1 as the overall attempt number (for
					// example 2 for the first retry); a final failure is reported by the summary
					// after the loop.
					if (idx != NO_OF_STORE_ATTEMPTS - 1)
						logger.error("Unable to store object in memcached for key: " + key + " in " + (idx + 1)
								+ " attempt on Node Num: " + SessionManager.getNodeNumber(), ex);
				} catch (TimeoutException ex) {
					if (idx != NO_OF_STORE_ATTEMPTS - 1)
						logger.error("Unable to store object in memcached for key: " + key + " in " + (idx + 1)
								+ " attempt on Node Num: " + SessionManager.getNodeNumber(), ex);
				} catch (ExecutionException ex) {
					if (idx != NO_OF_STORE_ATTEMPTS - 1)
						logger.error("Unable to store object in memcached for key: " + key + " in " + (idx + 1)
								+ " attempt on Node. ", ex);
				} catch (InterruptedException e) {
					if (idx != NO_OF_STORE_ATTEMPTS - 1)
						logger.error("Unable to store object in memcached for key: " + key + " in " + (idx + 1)
								+ " attempt on Node. ", e);
				}
			}
		}
		// Reached with success false after every retry failed or after a completed store reported
		// false.
		if (!success)
			logger.error("Unable to store object in memcached for key: " + key + " in " + (NO_OF_STORE_ATTEMPTS)
					+ " attempts from Node. ");
		return success;
	}

	private MemcachedClient getMemClient() {
		MemcachedClient c = null;
		// Math.random gives [0, 1), so truncating the product yields 0..N-1; for example, with N =
		// 3, 0.72 becomes 2.16 and selects index 2.
		int i = (int) (Math.random() * NO_OF_MEMCACHE_CLIENTS);
		if (isDebug)
			logger.debug("Selected the client no: " + i);

		// Every slot was filled by the constructor, so a built instance never hands back null
		// here.
		c = _memClients[i];
		return c;
	}

	/**
	 * Method to delete the specified object from the cache
	 */
	@Override
	public boolean delete(String key) {
		MemcachedClient _memClient;
		// Delete reuses the retrieve attempt count and the store timeout.
		for (int idx = 0; idx < NO_OF_RETRIEVE_ATTEMPTS; idx++) {
			_memClient = getMemClient();
			if (_memClient != null) {
				Future<Boolean> futureBool = _memClient.delete(key);
				try {
					// Returns on the first completed future, true or false; the caught exceptions
					// below are swallowed and the next attempt tries again.
					return (futureBool.get(STORE_TIMEOUT, TimeUnit.MILLISECONDS)).booleanValue();
				} catch (InterruptedException ex) {

				} catch (ExecutionException ex) {

				} catch (TimeoutException ex) {

				}
			}
		}
		// Reached only when every attempt ended in one of the caught exceptions.
		return false;
	}
}
