/*
 * Builds a JCache cache from a property map and wraps it as a FabricCache whose values carry their
 * own expiry. The constructor resolves a provider and its class loader, gets a cache manager,
 * counts in a static identity map how many directors share that manager, opens or creates the
 * named cache and schedules a sweep of expired entries. Values are stored inside Entry objects
 * that hold the value, a compressed flag and an absolute expiry time; reads drop an entry that has
 * expired. destroyProvider stops the sweep, decrements the shared count and closes the manager
 * only when the count reaches its last user.
 */
package com.wellato.mobilefabric.cache.director;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.cache.Cache;
import javax.cache.CacheManager;
import javax.cache.Caching;
import javax.cache.configuration.MutableConfiguration;
import javax.cache.expiry.EternalExpiryPolicy;
import javax.cache.spi.CachingProvider;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

import com.wellato.mobilefabric.cache.FabricCache;
import com.wellato.mobilefabric.exceptions.MobileFabricRuntimeException;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.util.NamedThreadFactory;

/**
 * Keeps the cache of the platform and hands it out. The cache is a JCache (JSR 107) cache of the provider
 * named by "cacheImplementationClass" (the provider gets the other properties, for example the servers of a
 * remote cache); when that provider cannot be loaded, the in-memory Ehcache provider is used. Entries keep
 * their own time to live: they are dropped when read after it, and a background sweep removes them once a
 * minute.
 */
public class CacheDirector {

    static final String CACHE_TYPE = "cacheType";
    static final String CACHE_IMPL_CLASS = "cacheImplementationClass";
    static final String CACHE_NAME = "cacheName";
    static final String CACHE_EXPIRY = "cacheExpiry";

    private static final Logger LOGGER = Logger.getLogger(CacheDirector.class);
    private static final String IN_MEMORY_PROVIDER = "org.ehcache.jsr107.EhcacheCachingProvider";
    private static final String DEFAULT_CACHE_NAME = "middleware_cache";
    /**
     * Used when cacheExpiry is missing or not a number; entries then live 600 s, ten minutes.
     */
    private static final int DEFAULT_EXPIRY_SECONDS = 600;

    /** Directors sharing a cache manager (the provider hands out one manager per URI and class loader). */
    private static final Map<CacheManager, Integer> MANAGER_USERS = new IdentityHashMap<>();

    /**
     * May be shared with other directors; only the last director to release it closes it.
     */
    private final CacheManager cacheManager;
    private final JCacheFabricCache cache;
    private final ScheduledExecutorService sweeper;

    CacheDirector(final ClassLoader classLoader, final Map<String, String> properties) {
        // Copied into a HashMap and later into a Properties object, and the provider receives
        // every setting, including the cache's own keys.
        final Map<String, String> settings = new HashMap<>(properties);
        CachingProvider provider = loadProvider(settings.get(CACHE_IMPL_CLASS), classLoader);
        // When the named provider is missing or fails to load, the fallback is loaded, and its
        // manager obtained, through this class's own loader instead of the caller's.
        final ClassLoader providerLoader = provider == null ? CacheDirector.class.getClassLoader() : classLoader;
        if (provider == null) {
            provider = loadProvider(IN_MEMORY_PROVIDER, providerLoader);
        }
        if (provider == null) {
            // Reached only when neither the named provider nor the Ehcache fallback can be loaded.
            throw new MobileFabricRuntimeException("No cache provider could be loaded");
        }
        final Properties providerProperties = new Properties();
        providerProperties.putAll(settings);
        // Uses the provider's default URI, so directors that get the same provider and loader
        // receive one manager and must count their users before any of them closes it.
        this.cacheManager = provider.getCacheManager(provider.getDefaultURI(), providerLoader, providerProperties);
        // The identity map is not thread-safe, so each read and update happens under its lock; the
        // count becomes 1 for the first director, 2 for the second, and so on.
        synchronized (MANAGER_USERS) {
            final Integer users = MANAGER_USERS.get(cacheManager);
            MANAGER_USERS.put(cacheManager, users == null ? 1 : users + 1);
        }
        final String cacheName = StringUtils.defaultIfBlank(settings.get(CACHE_NAME), DEFAULT_CACHE_NAME);
        // A value such as "300" gives 300 s, and a blank or non-numeric value gives 600; zero or a
        // negative number makes entries inserted with the default never expire, as Entry's
        // constructor shows.
        final int defaultExpiry = NumberUtils.toInt(settings.get(CACHE_EXPIRY), DEFAULT_EXPIRY_SECONDS);
        this.cache = new JCacheFabricCache(openCache(cacheManager, cacheName), defaultExpiry);
        this.sweeper = Executors.newSingleThreadScheduledExecutor(
                new NamedThreadFactory("KONY-SERVER-CACHE-SWEEPER-", true));
        // The first sweep runs one minute after construction, then one minute after each sweep
        // ends; between sweeps an expired entry stays stored until it is read.
        this.sweeper.scheduleWithFixedDelay(cache::removeExpired, 1, 1, TimeUnit.MINUTES);
        LOGGER.I().infoLog(Logger.T, "Cache director ready: type {}, provider {}, cache {}, default expiry {} s",
                settings.get(CACHE_TYPE), provider.getClass().getName(), cacheName, defaultExpiry);
    }

    /** The cache. */
    public FabricCache<String, Object> getCache() {
        return cache;
    }

    /**
     * Releases the cache; the cache manager is closed when no other director uses it. The director cannot be
     * used afterwards; a second call does nothing.
     */
    public void destroyProvider() {
        // shutdownNow below makes isShutdown true, so a second call returns here without
        // decrementing the shared count again.
        if (sweeper.isShutdown()) {
            return;
        }
        sweeper.shutdownNow();
        final boolean lastUser;
        synchronized (MANAGER_USERS) {
            final Integer users = MANAGER_USERS.get(cacheManager);
            // A missing count is treated as the last user, so the manager is closed rather than
            // left open.
            lastUser = users == null || users <= 1;
            if (lastUser) {
                MANAGER_USERS.remove(cacheManager);
            } else {
                MANAGER_USERS.put(cacheManager, users - 1);
            }
        }
        if (lastUser) {
            try {
                // Called outside the lock, so a slow close does not hold up other directors being
                // created or released.
                cacheManager.close();
            } catch (RuntimeException e) {
                LOGGER.E().errorLog(Logger.T, "Error while closing the cache provider", e);
            }
        }
    }

    /** The JCache provider of the class, or null (logged) when it cannot be loaded. */
    private static CachingProvider loadProvider(final String providerClass, final ClassLoader classLoader) {
        if (StringUtils.isBlank(providerClass)) {
            return null;
        }
        try {
            // The trimmed name lets surrounding spaces in the property still resolve; LinkageError
            // is caught too, since a provider class whose dependencies are absent fails with one.
            return Caching.getCachingProvider(providerClass.trim(), classLoader);
        } catch (RuntimeException | LinkageError e) {
            LOGGER.W().warnLog(Logger.T, "Cache provider {} could not be loaded", providerClass, e);
            return null;
        }
    }

    private static Cache<String, Object> openCache(final CacheManager manager, final String name) {
        // Reuses a cache of the same name already created in a shared manager, so directors on one
        // manager see the same entries.
        final Cache<String, Object> existing = manager.getCache(name, String.class, Object.class);
        if (existing != null) {
            return existing;
        }
        // JCache-level expiry is eternal because each Entry carries its own expiry, which reads
        // and the sweep check; store-by-reference is asked for first, so values are not copied.
        final MutableConfiguration<String, Object> configuration = new MutableConfiguration<String, Object>()
                .setTypes(String.class, Object.class)
                .setExpiryPolicyFactory(EternalExpiryPolicy.factoryOf())
                .setStoreByValue(false);
        try {
            return manager.createCache(name, configuration);
        } catch (UnsupportedOperationException | IllegalArgumentException e) {
            // Providers that only store copies: values must then be serialisable.
            LOGGER.D().debugLog(Logger.T, "Cache {} stores copies of its values", name);
            // With store-by-value the provider copies Entry and its value, which is why Entry is
            // Serializable and why its equals matches copies by expiry time.
            return manager.createCache(name, configuration.setStoreByValue(true));
        }
    }

    /** What the JCache cache holds for a key: the value (or its compressed form) and its expiry time. */
    static final class Entry implements Serializable {
        private static final long serialVersionUID = 1L;

        private final Object value;
        private final boolean compressed;
        /**
         * An absolute time in epoch milliseconds; 0 means the entry never expires.
         */
        private final long expiresAtMillis;

        Entry(final Object value, final boolean compressed, final int expiryInSeconds) {
            this.value = value;
            this.compressed = compressed;
            // An expiry of 60 s at insert time t gives t + 60000; zero or a negative expiry gives
            // 0.
            this.expiresAtMillis = expiryInSeconds > 0
                    ? System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(expiryInSeconds) : 0L;
        }

        boolean isExpired(final long now) {
            // The entry counts as expired from its expiry millisecond itself, not one millisecond
            // later.
            return expiresAtMillis > 0 && now >= expiresAtMillis;
        }

        /**
         * Entries that expire at the same time are equal, so that copies held by the cache match the entry read
         * from it; an entry equal to an expired one is expired too. Entries without expiry are only equal to
         * themselves.
         */
        @Override
        public boolean equals(final Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Entry)) {
                return false;
            }
            final Entry that = (Entry) other;
            // The conditional removes in get and removeExpired rely on this: a stored copy and the
            // entry read from the cache match when their expiry and compression flag agree,
            // without comparing values.
            return expiresAtMillis > 0 && expiresAtMillis == that.expiresAtMillis && compressed == that.compressed;
        }

        @Override
        public int hashCode() {
            // Consistent with equals, since equal entries share the same expiry time.
            return Long.hashCode(expiresAtMillis);
        }
    }

    /** The {@link FabricCache} over a JCache cache. */
    static final class JCacheFabricCache implements FabricCache<String, Object> {

        private final Cache<String, Object> jcache;
        private final int defaultExpiryInSeconds;

        JCacheFabricCache(final Cache<String, Object> jcache, final int defaultExpiryInSeconds) {
            this.jcache = jcache;
            this.defaultExpiryInSeconds = defaultExpiryInSeconds;
        }

        @Override
        public void insertIntoCache(final String key, final Object value) {
            // The default is the director's cacheExpiry setting.
            insertIntoCache(key, value, defaultExpiryInSeconds);
        }

        @Override
        public void insertIntoCache(final String key, final Object value, final int expiryInSeconds) {
            // A null value removes the key instead of storing an entry, as put shows.
            put(key, new Entry(value, false, expiryInSeconds));
        }

        @Override
        public Object retrieveFromCache(final String key) {
            final Entry entry = get(key);
            // Returns null when the key is null, absent or expired, or maps to something other
            // than an Entry.
            return entry == null ? null : entry.value;
        }

        @Override
        public boolean removeFromCache(final String key) {
            // A null key returns false without reaching the cache.
            return key != null && jcache.remove(key);
        }

        @Override
        public void compressAndInsertIntoCache(final String key, final Object value) {
            compressAndInsertIntoCache(key, value, defaultExpiryInSeconds);
        }

        @Override
        public void compressAndInsertIntoCache(final String key, final Object value, final int expiryInSeconds) {
            // compress returns null for a null value, so put then removes the key; a value that
            // cannot be serialized makes compress throw.
            put(key, new Entry(compress(value), true, expiryInSeconds));
        }

        @Override
        public Object retrieveFromCacheAndDecompress(final String key) {
            final Entry entry = get(key);
            if (entry == null) {
                return null;
            }
            // Reading a plain entry through this method throws rather than returning its raw
            // value.
            if (!entry.compressed || !(entry.value instanceof byte[])) {
                throw new MobileFabricRuntimeException("The cache entry " + key + " is not compressed");
            }
            return decompress((byte[]) entry.value);
        }

        @Override
        public Cache<String, Object> getJCache() {
            return jcache;
        }

        private void put(final String key, final Entry entry) {
            if (key == null) {
                throw new IllegalArgumentException("A cache key is needed");
            }
            // Since null is never stored, a value read back through get is never null.
            if (entry.value == null) {
                jcache.remove(key);
            } else {
                jcache.put(key, entry);
            }
        }

        private Entry get(final String key) {
            if (key == null) {
                return null;
            }
            final Object stored = jcache.get(key);
            // Values placed by other code through getJCache are not Entry objects and read as
            // absent here.
            if (!(stored instanceof Entry)) {
                return null;
            }
            final Entry entry = (Entry) stored;
            if (entry.isExpired(System.currentTimeMillis())) {
                // A conditional remove: if another thread replaced the key after the read with an
                // entry of a different expiry, the new entry does not match and stays.
                jcache.remove(key, stored);
                return null;
            }
            return entry;
        }

        /** Removes the entries whose time to live is over. */
        void removeExpired() {
            try {
                final long now = System.currentTimeMillis();
                // Every exception is caught and logged, because an exception escaping a scheduled
                // task would stop all later sweeps.
                for (Iterator<Cache.Entry<String, Object>> it = jcache.iterator(); it.hasNext();) {
                    final Cache.Entry<String, Object> cached = it.next();
                    if (cached != null && cached.getValue() instanceof Entry
                            && ((Entry) cached.getValue()).isExpired(now)) {
                        jcache.remove(cached.getKey(), cached.getValue());
                    }
                }
            } catch (RuntimeException e) {
                LOGGER.W().warnLog(Logger.T, "Could not remove the expired cache entries", e);
            }
        }

        private static byte[] compress(final Object value) {
            if (value == null) {
                return null;
            }
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The object stream is closed before toByteArray so that the GZIP trailer is written
            // into the bytes.
            try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(bytes))) {
                out.writeObject(value);
            } catch (IOException e) {
                throw new MobileFabricRuntimeException("Could not compress the value for the cache", e);
            }
            return bytes.toByteArray();
        }

        private static Object decompress(final byte[] compressed) {
            try (ObjectInputStream in = new ObjectInputStream(
                    new GZIPInputStream(new ByteArrayInputStream(compressed)))) {
                // Any stream or class-loading error comes back as a MobileFabricRuntimeException.
                return in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                throw new MobileFabricRuntimeException("Could not decompress the cached value", e);
            }
        }
    }
}
