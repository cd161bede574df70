package com.wellato.mobilefabric.cache;

import javax.cache.Cache;

/**
 * A cache of the platform. Entries can carry their own time to live, and can be stored compressed.
 *
 * @param <K> key type
 * @param <V> value type
 */
public interface FabricCache<K, V> {

    /** Stores the value with the cache's default time to live. */
    void insertIntoCache(K key, V value);

    /**
     * Stores the value.
     *
     * @param expiryInSeconds time to live of the entry; 0 or less means the entry does not expire
     */
    void insertIntoCache(K key, V value, int expiryInSeconds);

    /**
     * The value of the key, or null when there is none or it expired. A compressed entry comes back as its
     * compressed bytes.
     */
    V retrieveFromCache(K key);

    /** Removes the entry; true when there was one. */
    boolean removeFromCache(K key);

    /** Stores the value serialised and GZIP-compressed, with the cache's default time to live. */
    void compressAndInsertIntoCache(K key, V value);

    /** Stores the value serialised and GZIP-compressed, with the given time to live (0 or less: none). */
    void compressAndInsertIntoCache(K key, V value, int expiryInSeconds);

    /**
     * The value of an entry stored compressed, or null when there is none or it expired.
     *
     * @throws com.wellato.mobilefabric.exceptions.MobileFabricRuntimeException when the entry was not stored
     *             compressed or cannot be decompressed
     */
    V retrieveFromCacheAndDecompress(K key);

    /** The underlying JCache cache (its values are the stored entries, with their expiry). */
    Cache<K, Object> getJCache();
}
