/*
 * Declares the cache settings as a fixed set of typed keys, each pairing a configuration name with
 * its value type and a default. Each constant hands these three values to the ConfigProperty base
 * class through the private constructor.
 */
package com.solvavo.middleware.cache;

import com.solvavo.middleware.config.ConfigProperty;

public final class CacheProperties<T extends Comparable<T>> extends ConfigProperty<T> {

    public static final CacheProperties<Boolean> SESSION_DISTRIBUTION =
            new CacheProperties<Boolean>("sessionDistribution", Boolean.class, false);

    public static final CacheProperties<String> CACHE_TYPE =
            new CacheProperties<String>("cacheType", String.class, "EHCACHE");

    public static final CacheProperties<String> CACHE_URL =
            new CacheProperties<String>("servers", String.class, CacheUtils.getCloudMemcachedCluster());

    public static final CacheProperties<String> CACHE_NAME =
            new CacheProperties<String>("cacheName", String.class, "middleware_cache");

    public static final CacheProperties<String> CACHE_IMPL_CLASS = new CacheProperties<String>(
            "cacheImplementationClass", String.class, "org.ehcache.jsr107.EhcacheCachingProvider");

    public static final CacheProperties<String> CACHE_EXPIRY =
            new CacheProperties<String>("cacheExpiry", String.class, "600");

    public static final CacheProperties<Boolean> IS_CACHEID_COOKIE_SECURE =
            new CacheProperties<Boolean>("is.cacheid.cookie.secure", Boolean.class, false);


    /**
     * Unlike most keys here, the default is null, not a concrete value.
     */
    public static final CacheProperties<String> CACHEID_TRANSPORT =
            new CacheProperties<String>("cacheid.transport", String.class, null);


    public static final CacheProperties<String> CACHEID_PATH =
            new CacheProperties<String>("cacheid.cookie.path", String.class, null);


    /**
     * Being private, this constructor means the constants above are the only instances.
     */
    private CacheProperties(final String name, final Class<T> type, final T defaultValue) {
        super(name, type, defaultValue);
    }

}
