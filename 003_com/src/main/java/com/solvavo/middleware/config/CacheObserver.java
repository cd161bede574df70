/*
 * Keeps a cache director in step with configuration updates. The constructor builds the first
 * director and publishes it as the servlet context attribute "cacheDirector". Each later update
 * that carries any cache key destroys the old provider and replaces both the field and the
 * attribute.
 */
package com.solvavo.middleware.config;

import com.wellato.mobilefabric.cache.director.CacheDirector;
import com.solvavo.middleware.cache.CacheProperties;
import com.solvavo.middleware.cache.CacheUtils;

import java.util.Map;

import javax.servlet.ServletContext;

public class CacheObserver implements Observer {

    private final ServletContext context;
    private CacheDirector cacheDirector;

    public CacheObserver(ServletContext context) {
        this.context = context;
        createCacheDirector();
    }

    @Override
    public void updateConfiguration(Map<String, Object> updatedMap) {
        if (hasCacheProperties(updatedMap)) {
            // The old provider is destroyed first, so until createCacheDirector returns, the
            // context attribute still points at the destroyed director.
            cacheDirector.destroyProvider();
            createCacheDirector();
        }
    }

    private void createCacheDirector() {
        cacheDirector = CacheUtils.createCacheDirector();
        context.setAttribute("cacheDirector", cacheDirector);
    }

    private static boolean hasCacheProperties(Map<String, Object> updatedMap) {
        return containsAnyKey(updatedMap, CacheProperties.CACHE_IMPL_CLASS.getName(),
                CacheProperties.CACHE_NAME.getName(), CacheProperties.CACHE_TYPE.getName(),
                CacheProperties.CACHE_URL.getName(), CacheProperties.CACHE_EXPIRY.getName(),
                CacheProperties.SESSION_DISTRIBUTION.getName(), "advancedProps");
    }

    /**
     * Returns on the first key found. An update that holds only logger keys returns false and
     * leaves the director untouched.
     */
    private static boolean containsAnyKey(Map<String, Object> updatedMap, String... keys) {
        for (String key : keys) {
            if (updatedMap.containsKey(key)) {
                return true;
            }
        }
        return false;
    }

}
