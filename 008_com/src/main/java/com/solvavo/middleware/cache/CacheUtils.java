package com.solvavo.middleware.cache;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wellato.mobilefabric.cache.director.CacheDirector;
import com.wellato.mobilefabric.cache.director.CacheDirectorBuilder;
import com.solvavo.middleware.classloader.MiddlewareClassloaderFactory;
import com.solvavo.middleware.classloader.MiddlewareClassloaderManager;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.ehcache.ResultCache;
import com.solvavo.middleware.ehcache.ResultCacheImpl;
import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.environment.impl.AmazonMobileFabricEnvironment;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.RequestUtils;
import com.solvavo.middleware.utilities.TenantUtilities;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility methods for the cache director and the service result cache.
 */
public final class CacheUtils {

    private static final Logger LOGGER = LogManager.getLogger(CacheUtils.class);
    // Writes the input maps that cache keys are digested from; nulls are kept, so a null input differs from a missing one.
    private static final Gson CACHE_KEY_GSON = new GsonBuilder().serializeNulls().create();

    /**
     * Utility method to create the cache director with cache name from configuration.
     * 
     * @return created CacheDirector implementation
     */
    public static CacheDirector createCacheDirector() {
        // The cache name comes from configuration; every other director setting is read inside the
        // overload below.
        return createCacheDirector((String) CacheProperties.CACHE_NAME.getFromConfig());
    }

    /**
     * Utility method to get the CacheDirector from request.
     * 
     * @return a CacheDirector implementation
     */
    public static CacheDirector getCacheDirector(HttpServletRequest request) {
        // The cache type is read only for the debug log; the director itself is always taken from
        // the request attribute, which is null unless addCacheDirectorToRequest ran earlier for
        // this request.
        String cacheType = (String) CacheProperties.CACHE_TYPE.getFromConfig();

        LOGGER.debug("Retrieving the cache director with cache type {}", cacheType);

        return (CacheDirector) RequestUtils.getAttribute(request, "cacheDirector");
    }

    /**
     * Utility method to add the servlet context cache director to request.
     */
    public static void addCacheDirectorToRequest(HttpServletRequest request, ServletContext servletContext) {
        // Copies the director the servlet context holds under "cacheDirector" onto the request, so
        // getCacheDirector can find it; a missing context attribute puts null on the request.
        CacheDirector cacheDirector = (CacheDirector) servletContext.getAttribute("cacheDirector");
        RequestUtils.setAttribute(request, "cacheDirector", cacheDirector);
    }

    /**
     * Utility method to check whether session distribution is enabled or not
     * 
     * @return flag for session distribution
     */
    public static boolean isSesionDistributed() {
        // The unboxing cast throws if the configured value is null or not a Boolean.
        return (boolean) CacheProperties.SESSION_DISTRIBUTION.getFromConfig();
    }

    /**
     * Utility method to get the cloud memcached cluster configuration of an Amazon Mobile Fabric environment.
     * 
     * @return the cloud memcached cluster configuration, or an empty string for other environments
     */
    public static String getCloudMemcachedCluster() {
        // Starts as an empty string so that callers outside an Amazon Mobile Fabric environment
        // get "" and not null.
        String memcacheCluster = "";
        Environment environment = EnvironmentFactory.getEnvironment();
        if (environment instanceof AmazonMobileFabricEnvironment) {
            memcacheCluster = environment.getMemcacheCluster();
        }
        return memcacheCluster;
    }

    /**
     * Retrieve results from cache.
     * 
     * @return results retrieved from cache
     */
    public static Object getResultFromCache(DataControllerRequest request, DataControllerResponse response,
            ServiceMetadata serviceMetadata, Map<String, Object> inputMap, String odataString) {

        // Non-cachable services skip the lookup entirely, and no cache header is set on the
        // response.
        if (!serviceMetadata.getService().isCachable())
            return null;

        Object result = null;
        try {
            ResultCache rcache = request.getServicesManager().getResultCache();

            if (rcache != null) {
                // Must build the same key as insertResultsIntoCache, otherwise stored results are
                // never found again.
                String key = prepareResultCacheKey(request, serviceMetadata.getAppId(), serviceMetadata.getService().getId(),
                        inputMap, odataString);
                result = rcache.retrieveFromCache(key);
                if (result != null) {
                    LOGGER.debug("Retrieved results from cache with cache key: {}", key);
                    // The header tells the client whether this response was served from cache; it
                    // is only set when a result cache exists.
                    response.getDeviceHeaders().put("X-Kony-Result-From-Cache", "true");
                } else {
                    LOGGER.debug("Unable to retrieve results from cache with cache key: {}", key);
                    response.getDeviceHeaders().put("X-Kony-Result-From-Cache", "false");
                }
            }
        } catch (Exception e) {
            // Cache failures are logged and treated as a miss, so the caller falls back to running
            // the service.
            LOGGER.error("Error while retreiving results from cache", e);
        }
        return result;
    }

    /**
     * Insert result into cache.
     * 
     * @param request
     * @param response
     * @param serviceMetadata
     * @param inputMap
     * @param result
     * @param odataString
     */
    public static void insertResultsIntoCache(DataControllerRequest request, DataControllerResponse response,
            ServiceMetadata serviceMetadata, Map<String, Object> inputMap, Object result, String odataString) {
        try {
            Service service = serviceMetadata.getService();
            if (service.isCachable()) {
                ResultCache ecacheUtil = request.getServicesManager().getResultCache();
                if (ecacheUtil != null) {
                    // A blank cache duration becomes -1, which is handed to the result cache
                    // unchanged; a non-numeric value throws NumberFormatException and is caught
                    // below, so nothing is cached.
                    int cacheduration = StringUtils.isBlank(service.getCacheduration()) ? -1
                            : Integer.parseInt(service.getCacheduration());
                    String resultCacheKey = prepareResultCacheKey(request, serviceMetadata.getAppId(),
                            serviceMetadata.getService().getId(), inputMap, odataString);

                    // Object services cache either the Result itself or the chunked JSON text, not
                    // always the result object.
                    if (StringUtils.isNotBlank(serviceMetadata.getObjectId())) {
                        insertResultIntoCacheForObjectService(request, response, result, ecacheUtil, resultCacheKey, cacheduration);
                    } else {
                        ecacheUtil.insertIntoCache(resultCacheKey, result, cacheduration);
                    }

                    LOGGER.debug("Inserted results into cache with cache key: {}", resultCacheKey);
                }
            }
        } catch (Exception e) {
            // Insert errors are logged and swallowed so that caching never fails the service call.
            LOGGER.error("Error while inserting results into cache", e);
        }
    }

    /**
     * Prepares OData query params key and inputmap key including tenantID.
     * 
     * @param request
     * @param appId
     * @param serviceId
     * @param inputMap
     * @return
     */
    static String prepareResultCacheKey(DataControllerRequest request, String appId, String serviceId,
            Map<String, Object> inputMap, String odataString) {

        // "cacheid" is taken out while hashing so that requests differing only in cacheid share
        // one key, and it is put back afterwards because the caller's map is changed in place.
        String cacheID = (String) inputMap.get("cacheid");
        if (inputMap.containsKey("cacheid")) {
            inputMap.remove("cacheid");
        }

        // Normalizes a null or blank OData string to "" so the joined key does not contain "null".
        odataString = StringUtils.isNotBlank(odataString) ? odataString : "";

        // The key joins tenant, app id, service id, the input map digest and the OData string with
        // "-", for example "t1-app-svc-<sha256 hex>-$top=5". The digest is taken over the input map
        // as JSON sorted by name, so equal maps share a key and different maps do not.
        String hashKey = String.join("-", TenantUtilities.getTenantIdentifierFromDCReq(request), appId, serviceId,
                DigestUtils.sha256Hex(CACHE_KEY_GSON.toJson(new TreeMap<>(inputMap))), odataString);
        LOGGER.debug("Hash key prepared from input map: {} is: {}", inputMap, hashKey);

        if (cacheID != null) {
            // Restored only when it was non-null, so a key that was mapped to null is dropped from
            // the map.
            inputMap.put("cacheid", cacheID);
        }

        return hashKey;
    }

    /**
     * Get the advanced properties required to create a cache director
     * 
     * @return
     */
    @SuppressWarnings("unchecked")
    static Map<String, String> getAdvancedProperties() {
        // Later sections override earlier ones on duplicate keys: environment properties first,
        // then additional properties, then JCache configuration properties.
        final String ADDITIONAL_PROPERTIES_KEY = "additional_properties";
        final String ENVIRONMENT_PROPERTIES_KEY = "environment_properties";
        final String JCACHE_PROPERTIES_KEY = "jcache_configuration_properties";

        Map<String, String> allProperties = new HashMap<>();

        try {
            String advancedProperties = ConfigUtility.getProperty("advancedProps");
            if (StringUtils.isNotBlank(advancedProperties)) {
                JsonObject advancedPropertiesJson = JsonParser.parseString(advancedProperties).getAsJsonObject();
                JsonElement envProperties = advancedPropertiesJson.get(ENVIRONMENT_PROPERTIES_KEY);
                // Gson returns null for a missing section, so every section is optional. Values
                // are not checked to be strings despite the declared type.
                Map<String, String> envPropertiesMap = new Gson().fromJson(envProperties, Map.class);
                // The map Gson produced becomes the accumulator, and the later sections are merged
                // into it.
                allProperties = envPropertiesMap != null ? envPropertiesMap : allProperties;

                JsonElement edditionalProperties = advancedPropertiesJson.get(ADDITIONAL_PROPERTIES_KEY);
                Map<String, String> additionalPropertiesMap = new Gson().fromJson(edditionalProperties, Map.class);
                if (additionalPropertiesMap != null)
                    allProperties.putAll(additionalPropertiesMap);

                JsonElement configProperties = advancedPropertiesJson.get(JCACHE_PROPERTIES_KEY);
                Map<String, String> configPropertiesMap = new Gson().fromJson(configProperties, Map.class);
                if (configPropertiesMap != null)
                    allProperties.putAll(configPropertiesMap);
            }
        } catch (Exception e) {
            // Malformed JSON or a non-object root is logged, and whatever properties were merged
            // before the failure are returned.
            LOGGER.error("Error while loading cache advanced properties.", e);
        }

        return allProperties;
    }

    private static void insertResultIntoCacheForObjectService(DataControllerRequest request, DataControllerResponse response,
            Object result, ResultCache ecacheUtil, String resultCacheKey, int cacheduration) {
        // Results with a "binaryKey" param are cached as the Result object; all others are cached
        // as the chunked JSON string.
        if (result instanceof Result && ((Result) result).hasParamByName("binaryKey")) {
            ecacheUtil.insertIntoCache(resultCacheKey, result, cacheduration);
        } else {
            // The response attribute wins when it is non-blank; otherwise the request attribute is
            // used, which may be null. Either attribute throws ClassCastException if it is not a
            // String.
            String responseToCache = StringUtils
                    .isNotBlank((CharSequence) response.getAttribute("chunkedresults_json"))
                            ? (String) response.getAttribute("chunkedresults_json")
                            : (String) request.getAttribute("chunkedresults_json");
            ecacheUtil.insertIntoCache(resultCacheKey, responseToCache, cacheduration);
        }
    }

    /**
     * Utility method to create the cache director with cache name from parameter.
     * 
     * @param cacheName
     *            name of the cache
     * 
     * @return created CacheDirector implementation
     */
    private static CacheDirector createCacheDirector(String cacheName) {
        String cacheType = (String) CacheProperties.CACHE_TYPE.getFromConfig();

        LOGGER.debug("Invalidating and creating a new cache director with cache type {}", cacheType);

        // step 1. get the classloader needed.
        MiddlewareClassloaderManager classLoaderManager = MiddlewareClassloaderFactory.getClassLoaderManager();
        // The director is built with the middleware library classloader so that the configured
        // implementation class can be loaded from it.
        ClassLoader classloader = classLoaderManager.getMiddlewareLibClassLoader();

        // step 2. Load advanced properties json
        Map<String, String> advancedProperties = getAdvancedProperties();

        // step 3. build the cache director
        CacheDirectorBuilder cacheDirectorBuilder = new CacheDirectorBuilder().with(classloader)
                .withProperty(CacheProperties.CACHE_TYPE.getName(), cacheType)
                .withProperty(CacheProperties.CACHE_IMPL_CLASS.getName(),
                        (String) CacheProperties.CACHE_IMPL_CLASS.getFromConfig())
                .withProperty(CacheProperties.CACHE_NAME.getName(), cacheName)
                .withProperty(CacheProperties.CACHE_URL.getName(), (String) CacheProperties.CACHE_URL.getFromConfig())
                .withProperty(CacheProperties.CACHE_EXPIRY.getName(),
                        (String) CacheProperties.CACHE_EXPIRY.getFromConfig())
                .with(advancedProperties);

        // The advanced properties are applied last in the builder chain.
        CacheDirector cacheDirector = cacheDirectorBuilder.build();

        // step 4. register a result cache backed by the new director as the shared instance
        ResultCacheImpl resultCache = new ResultCacheImpl(cacheDirector);
        // Replaces the shared ResultCache instance, so every later result-cache call goes through
        // this new director.
        ResultCacheImpl.setInstance(resultCache);

        return cacheDirector;
    }

    /**
     * Private constructor to prevent instantiation.
     */
    private CacheUtils() {

    }
}
