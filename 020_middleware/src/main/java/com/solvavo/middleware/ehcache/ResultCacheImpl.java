/*
 * Puts the cache obtained from a CacheDirector behind a read-write lock. Inserts and removes take
 * the exclusive write lock and lookups take the shared read lock, so lookups may overlap while
 * changes wait for one another. Each call asks the director for the cache again; when it gets
 * null, it logs and does nothing, and a lookup then gives null. Locks are taken through a small
 * AutoCloseable wrapper in try-with-resources, which waits up to 30 seconds and on exit releases
 * only a lock it holds.
 */
package com.solvavo.middleware.ehcache;

import com.wellato.mobilefabric.cache.FabricCache;
import com.wellato.mobilefabric.cache.director.CacheDirector;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

public class ResultCacheImpl implements ResultCache {

	private static final Logger LOGGER = Logger.getLogger(ResultCache.class);
	private final ReadWriteLock readWriteLock;

	/**
	 * Shared slot filled only by setInstance; getInstance returns null until then.
	 */
	private static ResultCacheImpl instance ;
	private CacheDirector director;
	
	public ResultCacheImpl(CacheDirector director) {
		readWriteLock = new ReentrantReadWriteLock();
		this.director = director;
	}
	
	@Deprecated
	public static ResultCacheImpl getInstance() {
		return instance;
	}
	
	@Deprecated
	public static void setInstance(ResultCacheImpl resultCache) {
		instance = resultCache;
	}
	
	@Override
	public void insertIntoCache(String id, Object metaDataObj, int cacheExpiryTimeInSeconds){
		// The write lock is released when this try block ends, also when the cache call throws.
		try(CloseableLock lock = new CloseableLock(readWriteLock.writeLock(), "insert")) {
			FabricCache<String, Object> cache = director.getCache();
			if (cache !=null) {
				LOGGER.debug("Inserting into the result cache with id :" + id);
				cache.insertIntoCache(id, metaDataObj, cacheExpiryTimeInSeconds);
			} else {
				LOGGER.debug("Inserting into result cache failed");
			}
		}
	}

	@Override
	public Object retrieveFromCache(String id){
		// Read lock: other lookups can run at the same time, but inserts and removes cannot get
		// the write lock until it is released.
		try(CloseableLock lock = new CloseableLock(readWriteLock.readLock(), "read")) {
			FabricCache<String, Object> cache = director.getCache();
			Object obj = null;
			
			if (cache !=null) {
				LOGGER.debug("Retrieving from result cache with id :" + id);
				obj = cache.retrieveFromCache(id);
			} else {
				LOGGER.debug("Retrieving from result cache failed");
			}
			return obj;
		}
	}

	@Override
	public void removeFromCache(String id){
		try(CloseableLock lock = new CloseableLock(readWriteLock.writeLock(), "remove")) {
			FabricCache<String, Object> cache = director.getCache();
			if (cache !=null) {
				LOGGER.debug("Removing from result cache with id :" + id);
				cache.removeFromCache(id);
			} else {
				LOGGER.debug("Removing from cache failed");
			}
		}
	}
	
	private static class CloseableLock  implements AutoCloseable {
		
		private final Lock innerLock;
		private boolean lockAcquired;
		
		private static final int LOCK_TIMEOUT_IN_SECONDS = 30;
		
		CloseableLock(Lock lock, String lockContext) {
			innerLock = lock;
			try {
				lockAcquired = lock.tryLock(LOCK_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS);
				if (!lockAcquired) {
					LOGGER.error("Lock on the cache timed out. Wait time: " + LOCK_TIMEOUT_IN_SECONDS + " secs, operation: " + lockContext );
				}
			} catch (InterruptedException ex) {
				LOGGER.error("Lock on the cache interrupted for operation: " + lockContext, ex);
			}
		}
		
		@Override
		public void close() {
			// lockAcquired stays false after a timeout or an interrupt, so unlock is skipped
			// rather than called on a lock this thread does not hold.
			if (lockAcquired) {
				LOGGER.debug("Releasing lock");
				innerLock.unlock();
			}
		}
		
	}
}
