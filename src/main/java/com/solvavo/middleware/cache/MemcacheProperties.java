package com.solvavo.middleware.cache;

import com.solvavo.middleware.config.ConfigProperty;

/**
 * Server configuration properties of the memcache session store, read with getFromConfig();
 * the defaults are the ones the server has always used when a value is missing.
 */
public final class MemcacheProperties<T extends Comparable<T>> extends ConfigProperty<T> {

    /** Comma-separated host:port list of the memcache servers. */
    public static final MemcacheProperties<String> CLUSTER =
            new MemcacheProperties<>("memcache.cluster", String.class, null);

    /** Session expiry in seconds. */
    public static final MemcacheProperties<Integer> EXPIRY_TIME =
            new MemcacheProperties<>("memcache.expiry", Integer.class, 600);

    /** Store timeout in milliseconds. */
    public static final MemcacheProperties<Integer> STORE_TIMEOUT =
            new MemcacheProperties<>("memcache.store.time", Integer.class, 100);

    public static final MemcacheProperties<Integer> STORE_ATTEMPTS =
            new MemcacheProperties<>("memcache.storeattempts", Integer.class, 3);

    public static final MemcacheProperties<Integer> RETRIEVE_ATTEMPTS =
            new MemcacheProperties<>("memcache.retriveattempts", Integer.class, 3);

    public static final MemcacheProperties<Integer> NUM_OF_CLIENTS =
            new MemcacheProperties<>("memcache.no.of.clients", Integer.class, 3);

    private MemcacheProperties(String name, Class<? extends T> type, T defaultValue) {
        super(name, type, defaultValue);
    }
}
