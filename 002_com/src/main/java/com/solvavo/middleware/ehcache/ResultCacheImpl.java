/*
 * A single shared cache is created lazily and wrapped in a singleton. The cache is an OSCache
 * GeneralCacheAdministrator built from oscache.properties in the middleware boot config folder.
 * Inserts take the write half of one ReentrantReadWriteLock and store each value with an expiry in
 * seconds. Reads take the read half, so readers can overlap while a writer shuts them out. Each
 * side waits at most 30 seconds; on timeout, interruption or a missing cache it only logs, and a
 * read then returns null.
 */
package com.solvavo.middleware.ehcache;

import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.common.PropertiesHelper;
import com.opensymphony.oscache.base.NeedsRefreshException;
import com.opensymphony.oscache.general.GeneralCacheAdministrator;
import com.opensymphony.oscache.web.filter.ExpiresRefreshPolicy;

import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

public class ResultCacheImpl implements ResultCache {

    //This class will create and return instance of the cache.
    public static GeneralCacheAdministrator cache = null;
    private static final Logger LOGGER = Logger.getLogger(ResultCache.class);
    private static ResultCacheImpl instance = null;
    /**
     * One lock guards both operations: the write half waits until every read holder has released.
     */
    private static final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    

    /**
     * Synchronized so two threads calling at once cannot both see null and build two instances;
     * later calls return the same object.
     */
    public static synchronized ResultCacheImpl getInstance() {
        if (instance == null) {
            instance = new ResultCacheImpl();
        }
        return instance;
    }

    //Initialize the cache from properties file
    private ResultCacheImpl() {
        if (cache == null) {
            // Create a CacheAdministrator instance. Read properties from the boot config folder
            // Returns an initialized CacheAdministrator instance
            String cacheFile = MiddlewareValidationListener.getMIDDLEWARE_HOME()
                    + "/middleware/middleware-bootconfig/" + "oscache.properties";            
            Properties props = PropertiesHelper.loadQuietlyFromFile(cacheFile);
            cache = new GeneralCacheAdministrator(props);
            if (cache != null) {
                LOGGER.debug("Instantiated the cache. Returning the cache.");
            }
        }
    }

    //This method will take the parameters and insert it into the cache.
    @Override
    public void insertIntoCache(String key, Object value, int TimeInSeconds) {
        Lock writeLock = null;
        boolean locked = false;
        try {
            writeLock = readWriteLock.writeLock();
            // On timeout locked stays false, so the finally block does not unlock a lock this
            // thread never took.
            locked = writeLock.tryLock(30, TimeUnit.SECONDS);
            if (locked) {
                // The period counts from this put; for example, 300 makes the entry stale five
                // minutes later.
                ExpiresRefreshPolicy erp = new ExpiresRefreshPolicy(TimeInSeconds);
                if (cache != null) {
                    cache.putInCache(key, value, erp);
                    LOGGER.debug("Inserted the object into cache successfully");
                } else {
                    LOGGER.error("Error: Unable to locate cache.");
                }
            } else {
                LOGGER.error("Error: Unable to acquire lock on cache after waiting for 30 secs.");
            }
        } catch (InterruptedException ex) {
            LOGGER.error("Error occurred while trying to update the cache.", ex);
        } finally {
            if (writeLock != null && locked) {
                writeLock.unlock();
            }
        }
    }

    //this method will fetch the results from the cache and return it.
    @Override
    public Object retrieveFromCache(String key) {
        Object obj = null;
        Lock readLock = null;
        boolean locked = false;
        try {
            readLock = readWriteLock.readLock();
            // On timeout locked stays false, so the finally block skips the unlock.
            locked = readLock.tryLock(30, TimeUnit.SECONDS);
            if (locked) {
                if (cache != null) {
                    try {
                        obj = cache.getFromCache(key);
                        LOGGER.debug("Retrieved the object into cache successfully");
                    } catch (NeedsRefreshException nre) {
                        LOGGER.error("The value has expired in cache ", nre);
                        boolean updated = true;
                        try {
                            // After a NeedsRefreshException OSCache holds an update lock on the
                            // key, and putting a value releases it so later readers of the key are
                            // not kept waiting.
                            cache.putInCache(key, null);
                        } finally {
                            if (!updated) {
                                // It is essential that cancelUpdate is called if the
                                // cached content could not be rebuilt
                                cache.cancelUpdate(key);
                            }
                        }
                    }
                } else {
                    LOGGER.error("Error : Unable to locate cache.");
                }
            } else {
                LOGGER.error("Error: Unable to acquire lock on cache after waiting for 30 secs.");
            }
        } catch (InterruptedException ex) {
            LOGGER.error("Error occurred while trying to read the cache.", ex);
        } finally {
            if (readLock != null && locked) {
                readLock.unlock();
            }
        }
        // Null here can mean a lock timeout, an interruption, no cache, a missing or expired
        // entry, or a stored null.
        return obj;
    }
}
