/*
 * Implements ResultCache over a FabricCache that is fetched from the CacheDirector on each call,
 * so a missing cache turns an operation into a logged no-op, or a null read. Every insert overload
 * funnels into one path that asks CacheCompressUtil whether to compress and then inserts under the
 * write lock. Reads take the read lock, so they can overlap, while inserts and removals exclude
 * all other access on the same instance. A deprecated static holder lets one instance be
 * registered and fetched globally.
 */
package com.solvavo.middleware.ehcache;

import com.wellato.mobilefabric.cache.FabricCache;
import com.wellato.mobilefabric.cache.director.CacheDirector;
import com.wellato.mobilefabric.exceptions.MobileFabricRuntimeException;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.utilities.CacheCompressUtil;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;

public class ResultCacheImpl implements ResultCache {

    private static final Logger LOGGER = Logger.getLogger(ResultCache.class);

    /**
     * The lock belongs to this object, so two instances over the same director do not exclude each
     * other.
     */
    private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();

    private static ResultCacheImpl instance;
    private CacheDirector director;

    public ResultCacheImpl(CacheDirector director){
        this.director = director;
    }

    /**
     * The constructor does not set the holder, so this returns null until setInstance is called.
     */
    @Deprecated
    public static ResultCacheImpl getInstance() {
        return instance;
    }

    @Deprecated
    public static void setInstance(ResultCacheImpl resultCache) {
        instance = resultCache;
    }


    @Override
    @Deprecated
    public void insertIntoCache(String id, Object object) {
        insertIntoCacheCore(id, object);
    }

    @Override
    @Deprecated
    public void insertIntoCache(String id, Object object, int expirationTime) {
        insertIntoCacheCore(id, object, expirationTime);
    }

    @Override
    public Object retrieveFromCache(String id) {
        try (CloseableLock lock = new CloseableLock(readWriteLock.readLock(),"read")) {
            FabricCache<String, Object> cache = director.getCache();
            Object value = null;
            if (null != cache) {
                LOGGER.D().debugLog(Logger.T, "Retrieving from result cache with id : {}", id);
                try {
                     // Decompression is tried first. If it throws MobileFabricRuntimeException,
                     // the id is read again without decompression and the stored value is returned
                     // as it is.
                     value =  cache.retrieveFromCacheAndDecompress(id);
                } catch (MobileFabricRuntimeException e) {
                    LOGGER.D().debugLog(Logger.T, "Decompressing the retrieved value failed.");
                    value =  cache.retrieveFromCache(id);
                }
            } else {
                LOGGER.D().debugLog(Logger.T, "Retrieving from result cache failed");
            }
            return value;
        }
    }

    @Override
    public void removeFromCache(String id) {
        try (CloseableLock lock = new CloseableLock(readWriteLock.writeLock(),"remove")) {
            FabricCache<String, Object> cache = director.getCache();
            if (null != cache) {
                LOGGER.D().debugLog(Logger.T, "Removing from result cache with id : {}", id);
                cache.removeFromCache(id);
            } else {
                LOGGER.D().debugLog(Logger.T, "Removing from cache failed");
            }
        }
    }

    @Override
    public void insertIntoCache(String id, String object) {
        insertIntoCacheCore(id, object);
    }

    @Override
    public void insertIntoCache(String id, String object, int expirationTime) {
        insertIntoCacheCore(id, object, expirationTime);
    }

    @Override
    public void insertIntoCache(String id, byte[] object) {
        insertIntoCacheCore(id, object);
    }

    @Override
    public void insertIntoCache(String id, byte[] object, int expirationTime) {
        insertIntoCacheCore(id, object, expirationTime);
    }


    /**
     * The compression check sees the object as given, so String, byte[] and deprecated Object
     * inserts share the same decision.
     */
    private void insertIntoCacheCore(String id, Object object) {
        if (CacheCompressUtil.isCompressionRequired(object)) {
            LOGGER.D().debugLog(Logger.T,
                    "Compression is required before inserting into cache.");
            insertIntoCacheCore(cache -> cache.compressAndInsertIntoCache(id, object), id);
        } else {
            LOGGER.D().debugLog(Logger.T,
                    "Compression is not required before inserting into cache.");
            insertIntoCacheCore(cache -> cache.insertIntoCache(id, object), id);
        }
    }

    private void insertIntoCacheCore(String id, Object object, int expirationTime) {
        if (CacheCompressUtil.isCompressionRequired(object)) {
            LOGGER.D().debugLog(Logger.T,
                    "Compression is required before inserting into cache.");
            insertIntoCacheCore(cache -> cache.compressAndInsertIntoCache(id, object, expirationTime), id);
        } else {
            LOGGER.D().debugLog(Logger.T,
                    "Compression is not required before inserting into cache.");
            insertIntoCacheCore(cache -> cache.insertIntoCache(id, object, expirationTime), id);
        }
    }

    /**
     * The insert is passed in as a Consumer so that locking, the null-cache check and logging live
     * in one place.
     */
    private void insertIntoCacheCore(
            Consumer<FabricCache<String, Object>> insertIntoCacheFunction, String id) {
        try (CloseableLock lock = new CloseableLock(readWriteLock.writeLock(), "insert")) {
            FabricCache<String, Object> cache = director.getCache();
            if (null != cache) {
                LOGGER.D().debugLog(Logger.T,
                        "Inserting into the result cache with id : {}", id);
                insertIntoCacheFunction.accept(cache);
            } else {
                LOGGER.D().debugLog(Logger.T, "Inserting into result cache failed");
            }
        }
    }

    /**
     * Adapts a Lock for try-with-resources. The constructor waits up to 30 seconds and never
     * throws. On a timeout or interrupt it only logs, the guarded operation still runs without the
     * lock, and close skips unlock because lockAcquired is false.
     */
    private static class CloseableLock implements AutoCloseable {

        private static final int LOCK_TIMEOUT_IN_SECONDS = 30;
        private final Lock innerLock;
        private boolean lockAcquired;

        CloseableLock(Lock innerLock, String lockContext) {
            this.innerLock = innerLock;
            try {
                lockAcquired = innerLock.tryLock(LOCK_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS);
                if (!lockAcquired) {
                    LOGGER.E().errorLog(Logger.T,
                            "Lock on the cache timed out."
                                    + " Wait time: {} secs, operation: {}",
                            LOCK_TIMEOUT_IN_SECONDS, lockContext);
                }
            } catch (InterruptedException ex) {
                LOGGER.E().errorLog(Logger.T,
                        "Lock on the cache interrupted for operation: {}", lockContext);
                LOGGER.E().errorLog(Logger.T, "{}", ex);
            }
        }

        @Override
        public void close() {
            // Unlocking a ReentrantReadWriteLock that this thread does not hold throws
            // IllegalMonitorStateException, so unlock runs only after a successful acquire.
            if (lockAcquired) {
                LOGGER.D().debugLog(Logger.T,"Releasing lock");
                innerLock.unlock();
            }
        }
    }
}
