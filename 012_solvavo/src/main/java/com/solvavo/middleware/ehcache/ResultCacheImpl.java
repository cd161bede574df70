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

/**
 * The Cache Implementation for Server Cache.
 */
public class ResultCacheImpl implements ResultCache {
    private static final Logger LOGGER = Logger.getLogger(ResultCache.class);
    private final GeneralCacheAdministrator cache;
    private final ReadWriteLock readWriteLock;

    /**
     * Private constructor; loads the cache configuration and creates the cache.
     */
    private ResultCacheImpl() {
        // The lock is created before the cache so every operation can rely on it being non null.
        this.readWriteLock = new ReentrantReadWriteLock();

        final String cacheFile = MiddlewareValidationListener.getMIDDLEWARE_HOME() + "/middleware/middleware-bootconfig/"
                + "oscache.properties";
        // A missing or unreadable properties file is loaded quietly, so the cache is still built
        // from whatever properties result.
        Properties props = PropertiesHelper.loadQuietlyFromFile(cacheFile);

        cache = new GeneralCacheAdministrator(props);
        LOGGER.debug("Instantiated the cache. Returning the cache.");
    }

    /**
     * Holder containing the instance variable for {@link ResultCacheImpl}
     * <p>
     * JVM guarantees the safe initialization and caches the instance i.e. before the very first access of {@link InstanceHolder#instance}
     * <p>
     * Laziness achieved by loading this independent {@link InstanceHolder} class for the very first time.
     */
    private static class InstanceHolder {
        /**
         * Holder idiom: the constructor runs once, on the first getInstance call, with class
         * loading giving thread safety.
         */
        public static ResultCacheImpl instance = new ResultCacheImpl();
    }

    /**
     * Invoked by loading the {@link InstanceHolder} class - happens only once
     * 
     * @return singleton instance of the {@link ResultCacheImpl}
     */
    public static ResultCacheImpl getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * 
     * This method takes the write lock and blocks until all the readers are done.
     */
    @Override
    public void insertIntoCache(final String key, final Object value, final int cacheExpiryInSeconds) {
        try (CloseableLock lock = new CloseableLock(readWriteLock.writeLock(), "insert")) {

            // The expiry in seconds applies per entry through its own refresh policy.
            ExpiresRefreshPolicy erp = new ExpiresRefreshPolicy(cacheExpiryInSeconds);
            cache.putInCache(key, value, erp);

            LOGGER.debug("Successfully inserted the object into the cache");
        }
    }

    /**
     * 
     * This method is non blocking where number of readers can access concurrently - writer will be blocked thou.
     */
    @Override
    public Object retrieveFromCache(final String key) {
        Object obj = null;

        try (CloseableLock lock = new CloseableLock(readWriteLock.readLock(), "read")) {
            // Expiry shows up as NeedsRefreshException; obj stays null, so an expired entry reads
            // as a miss.
            try {
                obj = cache.getFromCache(key);
                LOGGER.debug("Successfully retrieved the object from the cache");
            } catch (NeedsRefreshException nre) {
                LOGGER.info("The value has expired in cache " , nre);
                // Putting null clears the pending refresh for this key; it runs under the read
                // lock, so concurrent readers may do it at once.
                cache.putInCache(key, null);
            }
        }
        return obj;
    }

    /**
     * This method blocks until all the readers are done.
     */
    @Override
    public void removeFromCache(final String key) {
        try (CloseableLock lock = new CloseableLock(readWriteLock.writeLock(), "remove")) {
            cache.removeEntry(key);
            LOGGER.debug("Successfully removed the object from the cache");
        }
    }

    private static class CloseableLock implements AutoCloseable {

        private static final int LOCK_TIMEOUT_IN_SECONDS = 30;

        private final Lock innerLock;

        private boolean lockAcquired;

        CloseableLock(final Lock innerLock, final String lockContext) {
            this.innerLock = innerLock;
            try {
                // Waits at most 30 seconds; on timeout or interrupt the operation still runs, only
                // without the lock.
                lockAcquired = innerLock.tryLock(LOCK_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS);

                if (!lockAcquired) {
                    LOGGER.error("Lock on the cache timed out. Wait time: " + LOCK_TIMEOUT_IN_SECONDS + " secs, operation: " +
                            lockContext);
                }

            } catch (InterruptedException ex) {
                LOGGER.error("Lock on the cache interrupted for operation: " + lockContext, ex);
            }
        }

        @Override
        public void close() {
            // Unlock is called only when tryLock succeeded, since unlocking an unheld lock throws
            // IllegalMonitorStateException.
            if (lockAcquired) {
                LOGGER.debug("Releasing lock");
                innerLock.unlock();
            }
        }
    }
}
