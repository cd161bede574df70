package com.solvavo.middleware.objservices.runtime.request.cache;

import com.solvavo.middleware.exceptions.MiddlewareException;

/**
 * This interface will contain the operations that will be
 * required while interacting with the db cache.
 */
public interface UploadCacheService {

  /**
   * Returns null when the hash is in none of the tables.
   */
  UploadCache getResponseFromCache(String hash) throws MiddlewareException;

  void insertRequestToCache(String requestHash, long requestHitTime) throws MiddlewareException;

  void updateResponseToCache(String requestHash, Object response, boolean isException, long requestHitTime)
      throws MiddlewareException;

  /**
   * requestHitTime is the first hit time; implementations use it to find the table that holds the
   * row.
   */
  void deleteCacheOnMaxWaitTimeExceeded(String requestHash, long requestHitTime) throws MiddlewareException;
}
