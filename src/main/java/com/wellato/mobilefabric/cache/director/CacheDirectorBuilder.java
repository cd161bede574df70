package com.wellato.mobilefabric.cache.director;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds a {@link CacheDirector} from the class loader that loads the cache provider and the cache
 * properties: "cacheType", "cacheImplementationClass" (JCache provider class), "cacheName", "servers",
 * "cacheExpiry" (default time to live in seconds) and any provider configuration properties.
 */
public class CacheDirectorBuilder {

    private ClassLoader classLoader;
    private final Map<String, String> properties = new HashMap<>();

    /** The class loader that loads the cache provider. */
    public CacheDirectorBuilder with(final ClassLoader classLoader) {
        this.classLoader = classLoader;
        return this;
    }

    /** Adds the properties (null keys and values are skipped). */
    public CacheDirectorBuilder with(final Map<String, String> moreProperties) {
        if (moreProperties != null) {
            for (Map.Entry<String, String> entry : moreProperties.entrySet()) {
                withProperty(entry.getKey(), entry.getValue());
            }
        }
        return this;
    }

    /** Adds one property (a null key or value is skipped). */
    public CacheDirectorBuilder withProperty(final String name, final String value) {
        if (name != null && value != null) {
            properties.put(name, value);
        }
        return this;
    }

    /** Opens the cache provider and the cache. */
    public CacheDirector build() {
        return new CacheDirector(classLoader != null ? classLoader : CacheDirectorBuilder.class.getClassLoader(),
                properties);
    }
}
