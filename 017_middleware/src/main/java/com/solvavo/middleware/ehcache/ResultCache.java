/*
 * Contract for a string-keyed cache whose values are strings or byte arrays, optionally with an
 * expiration time. Values are read back as Object and removed by id, and the Object-typed inserts
 * remain as deprecated variants.
 */
package com.solvavo.middleware.ehcache;

public interface ResultCache {

    /**
     * Use {@link #insertIntoCache(String, String)} instead.
     */
    @Deprecated
    void insertIntoCache(String id, Object object);

    /**
     * Use {@link #insertIntoCache(String, String, int)} instead.
     */
    @Deprecated
    void insertIntoCache(String id, Object object, int expirationTime);

    Object retrieveFromCache(String id);

    void removeFromCache(String id);

    void insertIntoCache(String id, String object);

    void insertIntoCache(String id, String object, int expirationTime);

    void insertIntoCache(String id, byte[] object);

    void insertIntoCache(String id, byte[] object, int expirationTime);
}
