package com.solvavo.middleware.cache;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wellato.mobilefabric.cache.director.CacheDirector;
import com.wellato.mobilefabric.cache.director.CacheDirectorBuilder;
import com.solvavo.middleware.classloader.MiddlewareClassloaderFactory;
import com.solvavo.middleware.classloader.MiddlewareClassloaderManager;
import com.solvavo.middleware.ehcache.ResultCacheImpl;
import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.environment.impl.AmazonMobileFabricEnvironment;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.RequestUtils;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Miscellaneous utility methods for cache.
 *
 */
public class CacheUtils {
	/** The logger. */
    private static final Logger LOGGER = LogManager.getLogger(CacheUtils.class);
    /** The constant defines 3. */
    private static final Integer THREE = 3;

    /**
     * Create cache instance with default cache name.
     *
     * @return cacheDirector
     */
    public static CacheDirector createCacheDirector() {
        return createCacheDirector((String)CacheProperties.CACHE_NAME.getFromConfig());
    }
    
    /**
     * Create a CacheDirector instance from using the configuration specified. This cache director created using middleware lib classloader.
     * This cache director is not added to servlet context
     *
     * @param cacheName   the cache name for creating cache director.
     * @return            the created cache director instance.
     */
    public static CacheDirector createCacheDirector(String cacheName) {
    	// Despite the log wording, this does not touch any director held in the servlet context;
    	// it only builds a new one.
    	LOGGER.debug("Invalidating and creating a new cache director with cache type " + CacheProperties.CACHE_TYPE.getFromConfig());

    	MiddlewareClassloaderManager classLoaderManager = MiddlewareClassloaderFactory.getClassLoaderManager();
        // The director is built with the middleware lib classloader, so cache implementation
        // classes resolve from there.
        ClassLoader classloader = classLoaderManager.getMiddlewareLibClassLoader();
        
        Map<String, String> advancedProperties = getAdvancedProperties();
        CacheDirectorBuilder cacheDirectorBuilder = new CacheDirectorBuilder()
                .with(classloader)
                .withProperty(CacheProperties.CACHE_TYPE.getName(), (String) CacheProperties.CACHE_TYPE.getFromConfig())
                .withProperty(CacheProperties.CACHE_IMPL_CLASS.getName(), (String) CacheProperties.CACHE_IMPL_CLASS.getFromConfig())
                .withProperty(CacheProperties.CACHE_NAME.getName(), cacheName)
                .withProperty(CacheProperties.CACHE_URL.getName(), (String) CacheProperties.CACHE_URL.getFromConfig())
                .withProperty(CacheProperties.CACHE_EXPIRY.getName(), (String) CacheProperties.CACHE_EXPIRY.getFromConfig());

        // getAdvancedProperties never returns null as written, so this guard is only defensive.
        if (advancedProperties != null) {
            // Advanced properties are applied after the fixed properties, so the builder decides
            // which wins on a shared key.
            cacheDirectorBuilder.with(advancedProperties);
        }
        CacheDirector cacheDirector = cacheDirectorBuilder.build();
        ResultCacheImpl resultCache = new ResultCacheImpl(cacheDirector);
        // Building a director also replaces the process-wide ResultCacheImpl instance, so every
        // call swaps the shared result cache.
        ResultCacheImpl.setInstance(resultCache);
        return cacheDirector;
    }
    
    /**
     * Gets the advanced properties.
     *
     * @return the advanced properties
     */
    static Map<String, String> getAdvancedProperties() {

        Map<String, String> allProperties = new HashMap<>();
        try {
            String advancedProperties = ConfigUtility.getProperty("advancedProps");
            if (StringUtils.isNotBlank(advancedProperties)) {

                JsonParser parser = new JsonParser();
                JsonObject advancedPropertiesJson = parser.parse(advancedProperties).getAsJsonObject();

                JsonElement envProperties = advancedPropertiesJson.get("environment_properties");
                // Gson maps JSON numbers to Double and nested objects to maps even though the map
                // is typed String to String, so non-string values can surface later as cast
                // errors.
                Map<String, String> envPropertiesMap = new Gson().fromJson(envProperties, Map.class);
                // When environment_properties is present, the map Gson returned becomes the result
                // map, and later putAll calls write into it.
                allProperties = envPropertiesMap != null ? envPropertiesMap : allProperties;

                JsonElement edditionalProperties = advancedPropertiesJson.get("additional_properties");
                Map<String, String> additionalPropertiesMap = new Gson().fromJson(edditionalProperties, Map.class);
                if (additionalPropertiesMap != null) {
                    // Later sections override earlier ones on duplicate keys: environment, then
                    // additional, then jcache configuration.
                    allProperties.putAll(additionalPropertiesMap);
                }

                JsonElement configProperties = advancedPropertiesJson.get("jcache_configuration_properties");
                Map<String, String> configPropertiesMap = new Gson().fromJson(configProperties, Map.class);
                if (configPropertiesMap != null) {
                    allProperties.putAll(configPropertiesMap);
                }
            }
        } catch (Exception e) {
            LOGGER.error("Error while loading cache advanced properties.", e);
        }
        return allProperties;
    }
    
    /**
     * Retrieve a CacheDirector from a servlet request.
     *
     * @param request instance
     * @return        cacheDirector instance
     */
    public static CacheDirector getCacheDirector(HttpServletRequest request) {
        LOGGER.debug("Retrieving the cache director with cache type " + CacheProperties.CACHE_TYPE.getFromConfig());
        // This may be null when addCacheDirectorToRequest has not run for this request.
        return (CacheDirector) RequestUtils.getAttribute(request, "cacheDirector");
    }

    /**
     * Add a CacheDirector from servlet context to a servlet request.
     *
     * @param request instance
     * @param servletContext instance to retrieve store the cache director for sharing within the servlet.
     */
    public static void addCacheDirectorToRequest(HttpServletRequest request, ServletContext servletContext) {
        // The director must already be stored under "cacheDirector" in the servlet context;
        // otherwise null is put on the request.
        CacheDirector cacheDirector = (CacheDirector) servletContext.getAttribute("cacheDirector");
        RequestUtils.setAttribute(request, "cacheDirector", cacheDirector);
    }
    
    /**
     * Checks, retrieve the session_distribution property from the configs.
     *
     * @return        the boolean response to session distribution property
     */
    public static Boolean isSesionDistributed() {
        // The config value is cast to Boolean, so a non-Boolean value throws ClassCastException.
        return (Boolean) CacheProperties.SESSION_DISTRIBUTION.getFromConfig();
    }
    
    /**
     * Method to get the cloud memcached cluster endpoint from the environment.
     *
     * @return        the cloud memcached cluster endpoint or empty string if environment is not AWS
     */
    public static String getCloudMemcachedCluster() {
        String memcacheCluster = "";
        Environment environment = EnvironmentFactory.getEnvironment();

        if (environment instanceof AmazonMobileFabricEnvironment) {
            // Only on this environment is the endpoint read; it may itself be null.
            memcacheCluster = ((AmazonMobileFabricEnvironment) environment).getMemcacheCluster();
        }
        return memcacheCluster;
    }
    
    /** 
     * Method to generate a health check cache name with a random alphanumeric suffix of length 3.
     *
     * @return        the health check cache name
     */
    public static String getRandomHealthcheckCacheName() {
        // The three-character suffix is random, so separate health checks are unlikely to share a
        // cache name.
        return "kony_healthcheck_cache_" + RandomStringUtils.randomAlphanumeric(THREE.intValue());
    }
    
    /**
     * private constructor to restrict the instantiation.
     */
    private CacheUtils() {

    }
}
