package com.solvavo.middleware.cache;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wellato.mobilefabric.cache.director.CacheDirector;
import com.wellato.mobilefabric.cache.director.CacheDirectorBuilder;
import com.wellato.mobilefabric.temenos.Logger;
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

public final class CacheUtils {

	private static final Logger LOGGER = Logger.getLogger(CacheUtils.class);
	// Writes the input maps that cache keys are digested from; nulls are kept, so a null input differs from a missing one.
	private static final Gson CACHE_KEY_GSON = new GsonBuilder().serializeNulls().create();
	/**
	 * Set only by createCacheDirector, so getDiagCacheDirector returns null until a director has
	 * been created.
	 */
	private static CacheDirector diagCacheDirector = null;

	/**
	 * Creates a CacheDirector object to perform JCache operations
	 * 
	 * @return
	 */
	public static CacheDirector createCacheDirector() {
		// Every call builds a new director and replaces both the diagnostics director and the
		// ResultCacheImpl singleton.
		return createCacheDirector(CacheProperties.CACHE_NAME.getFromConfig());
	}

	/**
	 * Retrieves the cachedirector from the request
	 * 
	 * @param request
	 * @return
	 */
	public static CacheDirector getCacheDirector(HttpServletRequest request) {
		final String cacheType = CacheProperties.CACHE_TYPE.getFromConfig();
		LOGGER.D().debugLog(Logger.T, "Retrieving the cache director with cache type {}", new Object[] { cacheType });
		// Returns null unless addCacheDirectorToRequest has first copied the director from the
		// servlet context onto this request.
		return (CacheDirector) RequestUtils.getAttribute(request, "cacheDirector");

	}

	/**
	 * Add the given cachedirector to the request
	 * 
	 * @param request
	 * @param sCtx
	 */
	public static void addCacheDirectorToRequest(HttpServletRequest request, ServletContext sCtx) {
		CacheDirector cacheDirector = (CacheDirector) sCtx.getAttribute("cacheDirector");
		RequestUtils.setAttribute(request, "cacheDirector", cacheDirector);
	}

	/**
	 * Checks whether the session of web application is distributed to multiple
	 * node by server.
	 * 
	 * @return
	 */
	public static boolean isSesionDistributed() {
		// Unboxing throws NullPointerException if the configured value is null.
		return CacheProperties.SESSION_DISTRIBUTION.getFromConfig();
	}

	/**
	 * Returns the memcached cluster of the cloud environment, or an empty
	 * string when not running in such an environment.
	 * 
	 * @return
	 */
	public static String getCloudMemcachedCluster() {
		String memcacheCluster = "";
		Environment environment = EnvironmentFactory.getEnvironment();
		if (environment instanceof AmazonMobileFabricEnvironment) {
			memcacheCluster = environment.getMemcacheCluster();
		}
		return memcacheCluster;
	}

	/**
	 * Retrieves the results from the cache as per the request parameters
	 * 
	 * @param request
	 * @param response
	 * @param serviceMetadata
	 * @param inputMap
	 * @param odataString
	 * @return
	 */
	public static Object getResultFromCache(DataControllerRequest request, DataControllerResponse response,
			ServiceMetadata serviceMetadata, Map<String, Object> inputMap, String odataString) {

		// Services not marked cachable skip the lookup entirely and never get the
		// result-from-cache header.
		if (!serviceMetadata.getService().isCachable()) {
			return null;
		}

		Object result = null;
		try {
			ResultCache rcache = request.getServicesManager().getResultCache();
			if (rcache != null) {
				String key = prepareResultCacheKey(request, serviceMetadata.getAppId(), serviceMetadata.getService().getId(), inputMap,
						odataString);
				result = rcache.retrieveFromCache(key);

				if (result != null) {
					LOGGER.D().debugLog(Logger.T, "Retrieved results from cache with cache key: {}", new Object[] { key });
					response.getDeviceHeaders().put("X-Kony-Result-From-Cache", "true");
				} else {
					LOGGER.D().debugLog(Logger.T, "Unable to retrieve results from cache with cache key: {}", new Object[] { key });
					response.getDeviceHeaders().put("X-Kony-Result-From-Cache", "false");
				}
			}
		} catch (Exception e) {
			// Any lookup failure is logged and treated as a cache miss by returning null.
			LOGGER.E().errorLog(Logger.T, "Error while retreiving results from cache", e);
		}
		return result;
	}

	/**
	 * Insert an entry into cache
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
				ResultCache resultCache = request.getServicesManager().getResultCache();

				if (resultCache != null) {
					// A blank duration becomes -1; a non-numeric value throws and is caught below,
					// so nothing is cached.
					int cacheDuration = (StringUtils.isBlank(service.getCacheduration()) ? -1 : Integer.parseInt(service.getCacheduration()));
					String resultCacheKey = prepareResultCacheKey(request, serviceMetadata.getAppId(), serviceMetadata.getService().getId(),
							inputMap, odataString);

					// Object services cache the chunked JSON response instead of the result
					// object, except for binary results.
					if (StringUtils.isNotBlank(serviceMetadata.getObjectId())) {
						insertResultIntoCacheForObjectService(request, response, result, resultCache, resultCacheKey, cacheDuration);
					} else {
						resultCache.insertIntoCache(resultCacheKey, result, cacheDuration);
					}
					LOGGER.D().debugLog(Logger.T, "Inserted results into cache with cache key: {}", new Object[] { resultCacheKey });
				}
			}
		} catch (Exception e) {
			LOGGER.E().errorLog(Logger.T, "Error while inserting results into cache", e);
		}

	}

	/**
	 * Retrieves the diagnostics CacheDirector object
	 * 
	 * @param clazz
	 * @return
	 */
	public static CacheDirector getDiagCacheDirector(Class<?> clazz) {
		Logger.getLogger(clazz).D().debugLog(Logger.T, "get Call to CacheDirector is initiated from {}", new Object[] { clazz.getName() });
		return diagCacheDirector;
	}

	/**
	 * Prepares the key to be inserted into cache using the request parameters
	 * 
	 * @param request
	 * @param appId
	 * @param serviceId
	 * @param inputMap
	 * @param odataString
	 * @return
	 */
	static String prepareResultCacheKey(DataControllerRequest request, String appId, String serviceId, Map<String, Object> inputMap,
			String odataString) {

		// The cacheid entry is removed before hashing so it does not change the key, then restored
		// so the caller's map ends unchanged.
		String cacheID = (String) inputMap.get("cacheid");
		if (inputMap.containsKey("cacheid")) {
			inputMap.remove("cacheid");
		}

		// A null or blank odata string contributes an empty last segment.
		odataString = StringUtils.isNotBlank(odataString) ? odataString : "";

		// Key is tenant-app-service-mapDigest-odata. The digest is taken over the input map as JSON
		// sorted by name, so equal maps share a key and different maps do not.
		String hashKey = String.join("-", TenantUtilities.getTenantIdentifierFromDCReq(request), appId, serviceId,
				DigestUtils.sha256Hex(CACHE_KEY_GSON.toJson(new TreeMap<>(inputMap))), odataString);

		LOGGER.D().debugLog(Logger.T, "Hash key prepared from input map: {} is: {}", new Object[] { inputMap, hashKey });
		if (cacheID != null) {
			inputMap.put("cacheid", cacheID);
		}
		return hashKey;

	}

	/**
	 * Creates a map of additional properties required for initializing the
	 * cache
	 * 
	 * @return
	 */
	static Map<String, String> getAdvancedProperties() {
		Map<String, String> allProperties = new HashMap<>();
		try {
			String advancedProperties = ConfigUtility.getProperty("advancedProps");
			if (StringUtils.isNotBlank(advancedProperties)) {
				JsonObject advancedPropertiesJson = JsonParser.parseString(advancedProperties).getAsJsonObject();

				JsonElement envProperties = advancedPropertiesJson.get("environment_properties");
				// Each section is optional; a missing section parses to null and is skipped.
				Map<String, String> envPropertiesMap = new Gson().fromJson(envProperties, Map.class);
				allProperties = envPropertiesMap != null ? envPropertiesMap : allProperties;

				// Later sections overwrite earlier ones on a key clash: environment, then
				// additional, then jcache configuration properties.
				JsonElement edditionalProperties = advancedPropertiesJson.get("additional_properties");
				Map<String, String> additionalPropertiesMap = new Gson().fromJson(edditionalProperties, Map.class);
				if (additionalPropertiesMap != null) {
					allProperties.putAll(additionalPropertiesMap);
				}

				JsonElement configProperties = advancedPropertiesJson.get("jcache_configuration_properties");
				Map<String, String> configPropertiesMap = new Gson().fromJson(configProperties, Map.class);
				if (configPropertiesMap != null) {
					allProperties.putAll(configPropertiesMap);
				}

			}
		} catch (Exception e) {
			// On a parse error the properties gathered so far are still returned.
			LOGGER.E().errorLog(Logger.T, "Error while loading cache advanced properties.", e);
		}
		return allProperties;
	}

	/**
	 * Inserts the given data into cache against the provided key
	 * 
	 * @param request
	 * @param response
	 * @param result
	 * @param resultCache
	 * @param resultCacheKey
	 * @param cacheduration
	 */
	private static void insertResultIntoCacheForObjectService(DataControllerRequest request, DataControllerResponse response,
			Object result, ResultCache resultCache, String resultCacheKey, int cacheduration) {

		if (result instanceof Result && (((Result) result).hasParamByName("binaryKey"))) {
			resultCache.insertIntoCache(resultCacheKey, result, cacheduration);
		} else {
			String responseToCache = StringUtils
					.isNotBlank((CharSequence) response.getAttribute("chunkedresults_json"))
							? (String) response.getAttribute("chunkedresults_json")
							: (String) request.getAttribute("chunkedresults_json");
			resultCache.insertIntoCache(resultCacheKey, responseToCache, cacheduration);
		}
	}

	/**
	 * Instantiates a CacheDirector object
	 * 
	 * @param cacheName
	 * @return
	 */
	private static CacheDirector createCacheDirector(String cacheName) {

		String cacheType = CacheProperties.CACHE_TYPE.getFromConfig();
		LOGGER.D().debugLog(Logger.T, "Invalidating and creating a new cache director with cache type {}", new Object[] { cacheType });
		MiddlewareClassloaderManager classLoaderManager = MiddlewareClassloaderFactory.getClassLoaderManager();
		ClassLoader classloader = classLoaderManager.getMiddlewareLibClassLoader();
		Map<String, String> advancedProperties = getAdvancedProperties();

		CacheDirectorBuilder cacheDirectorBuilder = new CacheDirectorBuilder().with(classloader)
				.withProperty(CacheProperties.CACHE_TYPE.getName(), cacheType)
				.withProperty(CacheProperties.CACHE_IMPL_CLASS.getName(), CacheProperties.CACHE_IMPL_CLASS.getFromConfig())
				.withProperty(CacheProperties.CACHE_NAME.getName(), cacheName)
				.withProperty(CacheProperties.CACHE_URL.getName(), CacheProperties.CACHE_URL.getFromConfig())
				.withProperty(CacheProperties.CACHE_EXPIRY.getName(), CacheProperties.CACHE_EXPIRY.getFromConfig())
				.with(advancedProperties);

		CacheDirector cacheDirector = cacheDirectorBuilder.build();
		// Side effects: the new director becomes the diagnostics director and backs a new global
		// ResultCacheImpl.
		diagCacheDirector = cacheDirector;

		ResultCacheImpl resultCache = new ResultCacheImpl(cacheDirector);
		ResultCacheImpl.setInstance(resultCache);

		return cacheDirector;

	}

	private CacheUtils() {

	}

}
