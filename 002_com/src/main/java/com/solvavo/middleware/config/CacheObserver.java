/*
 * Rebuilds the cache director kept in the servlet context whenever a configuration update touches
 * a cache setting. When updateConfiguration sees a relevant key, it builds a fresh director
 * through CacheUtils, stores it under the "cacheDirector" attribute, then releases the previous
 * director's provider.
 */
package com.solvavo.middleware.config;

import com.wellato.mobilefabric.cache.director.CacheDirector;
import com.solvavo.middleware.cache.CacheProperties;
import com.solvavo.middleware.cache.CacheUtils;

import java.util.Map;

import javax.servlet.ServletContext;

public class CacheObserver implements Observer {

    private ServletContext context;

    public CacheObserver(ServletContext context) {
        this.context = context;
    }

    @Override
    public void updateConfiguration(Map<String, Object> updatedMap) {
        // A rebuild happens if at least one of these seven keys is present; the map's values are
        // never read here.
        if (updatedMap.containsKey(CacheProperties.CACHE_IMPL_CLASS.getName())
                || updatedMap.containsKey(CacheProperties.CACHE_NAME.getName())
                || updatedMap.containsKey(CacheProperties.CACHE_TYPE.getName())
                || updatedMap.containsKey(CacheProperties.CACHE_URL.getName())
                || updatedMap.containsKey(CacheProperties.CACHE_EXPIRY.getName())
                || updatedMap.containsKey(CacheProperties.SESSION_DISTRIBUTION.getName())
                || updatedMap.containsKey("advancedProps")) {
            // The old director is captured before the attribute is overwritten so its provider can
            // still be released afterward.
            CacheDirector oldDirector = (CacheDirector) context.getAttribute("cacheDirector");
            // The new director is published before the old provider is destroyed, so requests
            // reading the attribute never get a destroyed director.
            CacheDirector director = CacheUtils.createCacheDirector();
            context.setAttribute("cacheDirector", director);
            oldDirector.destroyProvider();
        }
    }

}
