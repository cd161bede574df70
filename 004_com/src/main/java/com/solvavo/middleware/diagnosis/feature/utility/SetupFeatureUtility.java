/*
 * Gathers the live configuration settings of many middleware areas into readable snapshots for
 * diagnosis. Each public getter builds its own HashMap and returns that map's toString() form,
 * typed as Object. Every entry is keyed by a property's getName() and filled from getFromConfig(),
 * with non-text values turned into text by String.valueOf or a String cast. The getters share no
 * state and need no call order. Every call reads the configuration afresh, so two calls can differ
 * if settings change between them.
 */
package com.solvavo.middleware.diagnosis.feature.utility;

import com.solvavo.middleware.api.events.impl.EventProperties;
import com.solvavo.middleware.cache.CacheProperties;
import com.solvavo.middleware.classloader.ClassLoaderProperties;
import com.solvavo.middleware.common.CorsProperties;
import com.solvavo.middleware.common.ServerProperties;
import com.solvavo.middleware.common.TenantProperties;
import com.solvavo.middleware.config.EncodingProperties;
import com.solvavo.middleware.config.ProxyServerProperties;
import com.solvavo.middleware.connectors.HttpProperties;
import com.solvavo.middleware.connectors.SSLProperties;
import com.solvavo.middleware.connectors.dataadapter.FileStorageProperties;
import com.solvavo.middleware.connectors.dataadapter.StorageProperties;
import com.solvavo.middleware.metrics.MetricsProperties;
import com.solvavo.middleware.monitoring.MonitoringProperties;
import com.solvavo.middleware.throttle.GlobalThrottlingProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static helpers; being final with a private constructor, it is never subclassed or
 * instantiated.
 */
public final class SetupFeatureUtility {

	/**
	 * Builds the cache snapshot from six distinct property names; the result looks like
	 * {name=value, ...}, with entry order set by HashMap hashing rather than by the order of the
	 * puts.
	 */
	public static Object getCacheProperties() {
		Map<String, String> cacheMap = new HashMap<String, String>();
		cacheMap.put(CacheProperties.CACHE_URL.getName(), CacheProperties.CACHE_URL.getFromConfig());
		cacheMap.put(CacheProperties.CACHEID_PATH.getName(), CacheProperties.CACHEID_PATH.getFromConfig());
		cacheMap.put(CacheProperties.CACHE_NAME.getName(), CacheProperties.CACHE_NAME.getFromConfig());
		cacheMap.put(CacheProperties.CACHE_IMPL_CLASS.getName(), CacheProperties.CACHE_IMPL_CLASS.getFromConfig());
		cacheMap.put(CacheProperties.CACHE_EXPIRY.getName(), CacheProperties.CACHE_EXPIRY.getFromConfig());
		// String.valueOf renders the setting as text so it fits the map's String values, so a flag
		// read as true is stored as "true".
		cacheMap.put(CacheProperties.SESSION_DISTRIBUTION.getName(), String.valueOf(CacheProperties.SESSION_DISTRIBUTION.getFromConfig()));
		// A HashMap keeps one entry per key, so putting CACHE_URL again replaces the earlier value
		// with a fresh read and the map still holds six entries.
		cacheMap.put(CacheProperties.CACHE_URL.getName(), CacheProperties.CACHE_URL.getFromConfig());
		cacheMap.put(CacheProperties.CACHE_URL.getName(), CacheProperties.CACHE_URL.getFromConfig());
		
		// Returning toString() gives callers text, not the map itself, so they cannot alter or
		// look up entries; a key whose value is null prints as key=null.
		return cacheMap.toString();
	}

	/**
	 * Reports the class loader setting and whether isolation is on; the isolation flag is passed
	 * through String.valueOf so it fits the map's String values.
	 */
	public static Object getClassLoaderProeprties() {
		Map<String, String> classMap = new HashMap<String, String>();
		classMap.put(ClassLoaderProperties.CLASS_LOADER.getName(), ClassLoaderProperties.CLASS_LOADER.getFromConfig());
		classMap.put(ClassLoaderProperties.IS_ISOLATED_CLASSLOADER.getName(), String.valueOf(ClassLoaderProperties.IS_ISOLATED_CLASSLOADER.getFromConfig()));
		return classMap.toString();
	}

	/**
	 * Covers the cross-origin and XSS filter switches plus the allowed-origin settings; the two
	 * switches are rendered with String.valueOf while the other three are put as returned.
	 */
	public static Object getCorsProperties() {
		Map<String, String> corsMap = new HashMap<String, String>();
		corsMap.put(CorsProperties.CORS_ENABLED.getName(), String.valueOf(CorsProperties.CORS_ENABLED.getFromConfig()));
		corsMap.put(CorsProperties.XSS_CHECK_ENABLED.getName(), String.valueOf(CorsProperties.XSS_CHECK_ENABLED.getFromConfig()));
		corsMap.put(CorsProperties.XSS_RULES_CONFIG_FILE.getName(), CorsProperties.XSS_RULES_CONFIG_FILE.getFromConfig());
		corsMap.put(CorsProperties.ACCESS_CONTROL_ALLOW_ORIGIN.getName(), CorsProperties.ACCESS_CONTROL_ALLOW_ORIGIN.getFromConfig());
		corsMap.put(CorsProperties.ALLOW_ORIGIN_ECHO_WHITELIST.getName(), CorsProperties.ALLOW_ORIGIN_ECHO_WHITELIST.getFromConfig());
		return corsMap.toString();
	}

	/**
	 * Holds a single entry, so the result is one pair such as {name=value}.
	 */
	public static Object getEncodingProperties() {
		Map<String, String> encodeMap = new HashMap<String, String>();
		encodeMap.put(EncodingProperties.DONT_ESCAPE_XML_SPECIAL_CHARS_LIST.getName(), EncodingProperties.DONT_ESCAPE_XML_SPECIAL_CHARS_LIST.getFromConfig());
		return encodeMap.toString();
	}

	/**
	 * All four event queue settings are rendered with String.valueOf; a consumer count of 4 would
	 * appear as the text "4".
	 */
	public static Object getEventProperties() {
		Map<String, String> eventMap = new HashMap<String, String>();
		eventMap.put(EventProperties.CONSUMERS_THREAD_COUNT.getName(), String.valueOf(EventProperties.CONSUMERS_THREAD_COUNT.getFromConfig()));
		eventMap.put(EventProperties.MAX_CAPACITY.getName(), String.valueOf(EventProperties.MAX_CAPACITY.getFromConfig()));
		eventMap.put(EventProperties.RETRY_DELAY_IN_MILLIS.getName(), String.valueOf(EventProperties.RETRY_DELAY_IN_MILLIS.getFromConfig()));
		eventMap.put(EventProperties.MAX_RETRY_COUNT.getName(), String.valueOf(EventProperties.MAX_RETRY_COUNT.getFromConfig()));
		return eventMap.toString();
	}

	/**
	 * Reports the S3 bucket and region names used for file storage, both put as returned.
	 */
	public static Object getFileStorageProperties() {
		Map<String, String> fileMap = new HashMap<String, String>();
		fileMap.put(FileStorageProperties.FSA_S3_BUCKET_NAME.getName(), FileStorageProperties.FSA_S3_BUCKET_NAME.getFromConfig());
		fileMap.put(FileStorageProperties.FSA_S3_REGION_NAME.getName(), FileStorageProperties.FSA_S3_REGION_NAME.getFromConfig());
		return fileMap.toString();
	}

	/**
	 * Yields a one-entry snapshot of the global operation throttling setting exactly as
	 * configuration returns it.
	 */
	public static Object getGlobalThrottlingProperties() {
		Map<String, String> throttlingMap = new HashMap<String, String>();
		throttlingMap.put(GlobalThrottlingProperties.GLOBAL_OPERATION_THROTTLING_INFO.getName(), GlobalThrottlingProperties.GLOBAL_OPERATION_THROTTLING_INFO.getFromConfig());
		return throttlingMap.toString();
	}

	/**
	 * Both connection limits are converted with String.valueOf, so a total of 200 appears as "200"
	 * in the text.
	 */
	public static Object getHttpProperties() {
		Map<String, String> httpMap = new HashMap<String, String>();
		httpMap.put(HttpProperties.MAX_CONNECTIONS_TOTAL.getName(), String.valueOf(HttpProperties.MAX_CONNECTIONS_TOTAL.getFromConfig()));
		httpMap.put(HttpProperties.MAX_CONNECTIONS_PER_HOST.getName(), String.valueOf(HttpProperties.MAX_CONNECTIONS_PER_HOST.getFromConfig()));
		return httpMap.toString();
	}

	/**
	 * Two switches and two queue sizes are each rendered through String.valueOf before being
	 * stored.
	 */
	public static Object getMetricsProperties() {
		Map<String, String> metricsMap = new HashMap<String, String>();
		metricsMap.put(MetricsProperties.ENABLED.getName(), String.valueOf(MetricsProperties.ENABLED.getFromConfig()));
		metricsMap.put(MetricsProperties.LOG_CLIENT_EVENTS.getName(), String.valueOf(MetricsProperties.LOG_CLIENT_EVENTS.getFromConfig()));
		metricsMap.put(MetricsProperties.METRICS_MEMORY_QUEUE_CONSUMERS_COUNT.getName(), String.valueOf(MetricsProperties.METRICS_MEMORY_QUEUE_CONSUMERS_COUNT.getFromConfig()));
		metricsMap.put(MetricsProperties.METRICS_QUEUE_MAX_CAPACITY.getName(), String.valueOf(MetricsProperties.METRICS_QUEUE_MAX_CAPACITY.getFromConfig()));
		return metricsMap.toString();
	}

	/**
	 * Mixes two monitoring switches, converted with String.valueOf, with three metrics table name
	 * prefixes and the node name, which are put as returned.
	 */
	public static Object getMoniteringProperties() {
		Map<String, String> monitoringMap = new HashMap<String, String>();
		monitoringMap.put(MonitoringProperties.ENABLE_ENVIRONMENT_MONITORING.getName(), String.valueOf(MonitoringProperties.ENABLE_ENVIRONMENT_MONITORING.getFromConfig()));
		monitoringMap.put(MonitoringProperties.ENABLE_PERF_MEASUREMENT.getName(), String.valueOf(MonitoringProperties.ENABLE_PERF_MEASUREMENT.getFromConfig()));
		monitoringMap.put(MonitoringProperties.SERVER_TIMER_METRICS_TABLE_NAME_PREFIX.getName(), MonitoringProperties.SERVER_TIMER_METRICS_TABLE_NAME_PREFIX.getFromConfig());
		monitoringMap.put(MonitoringProperties.SERVER_ENVIRONMENT_METRICS_TABLE_NAME_PREFIX.getName(), MonitoringProperties.SERVER_ENVIRONMENT_METRICS_TABLE_NAME_PREFIX.getFromConfig());
		monitoringMap.put(MonitoringProperties.SERVER_EVENT_METRICS_TABLE_NAME_PREFIX.getName(), MonitoringProperties.SERVER_EVENT_METRICS_TABLE_NAME_PREFIX.getFromConfig());
		monitoringMap.put(MonitoringProperties.SERVER_NODE_NAME.getName(), MonitoringProperties.SERVER_NODE_NAME.getFromConfig());
		return monitoringMap.toString();
	}

	public static Object getProxyServerProperties() {
		Map<String, String> proxyMap = new HashMap<String, String>();
		// The explicit String cast throws ClassCastException at run time if the configured value
		// is some other type, unlike the String.valueOf conversions used elsewhere.
		proxyMap.put(ProxyServerProperties.PROXY_HOST.getName(), (String) ProxyServerProperties.PROXY_HOST.getFromConfig());
		proxyMap.put(ProxyServerProperties.PROXY_PORT.getName(), (String) ProxyServerProperties.PROXY_PORT.getFromConfig());
		return proxyMap.toString();
	}

	/**
	 * The context path is put as returned; the header size limit, node count and two flags go
	 * through String.valueOf.
	 */
	public static Object getServerProperties() {
		Map<String, String> serverMap = new HashMap<String, String>();
		serverMap.put(ServerProperties.CONTEXT_PATH.getName(), ServerProperties.CONTEXT_PATH.getFromConfig());
		serverMap.put(ServerProperties.HEADER_SIZE_LIMIT.getName(), String.valueOf(ServerProperties.HEADER_SIZE_LIMIT.getFromConfig()));
		serverMap.put(ServerProperties.IS_RESPONSE_CONTENT_TYPE_PLAIN_TEXT.getName(), String.valueOf(ServerProperties.IS_RESPONSE_CONTENT_TYPE_PLAIN_TEXT.getFromConfig()));
		serverMap.put(ServerProperties.NUMBER_OF_NODES.getName(), String.valueOf(ServerProperties.NUMBER_OF_NODES.getFromConfig()));
		serverMap.put(ServerProperties.PAYLOAD_METADATA_XSSFILTER_ENABLED.getName(), String.valueOf(ServerProperties.PAYLOAD_METADATA_XSSFILTER_ENABLED.getFromConfig()));
		return serverMap.toString();
	}

	/**
	 * Reports the key store, socket factory provider, TLS algorithm and two-way SSL settings
	 * exactly as configuration returns them, all four put without conversion.
	 */
	public static Object getSSLProperties() {
		Map<String, String> sslMap = new HashMap<String, String>();
		sslMap.put(SSLProperties.KEY_STORE.getName(), SSLProperties.KEY_STORE.getFromConfig());
		sslMap.put(SSLProperties.SOCKET_FACTORY_PROVIDER.getName(), SSLProperties.SOCKET_FACTORY_PROVIDER.getFromConfig());
		sslMap.put(SSLProperties.TLS_ALGO.getName(), SSLProperties.TLS_ALGO.getFromConfig());
		sslMap.put(SSLProperties.TWO_WAY_SSL_CONFIGURATION.getName(), SSLProperties.TWO_WAY_SSL_CONFIGURATION.getFromConfig());
		return sslMap.toString();
	}

	/**
	 * Host, port and type are put as returned, while the connection limit and timeout are
	 * converted, so a timeout of 30 is shown as "30".
	 */
	public static Object getStorageProperties() {
		Map<String, String> storageMap = new HashMap<String, String>();
		storageMap.put(StorageProperties.DB_HOSTNAME.getName(), StorageProperties.DB_HOSTNAME.getFromConfig());
		storageMap.put(StorageProperties.DB_PORT.getName(), StorageProperties.DB_PORT.getFromConfig());
		storageMap.put(StorageProperties.DB_TYPE.getName(), StorageProperties.DB_TYPE.getFromConfig());
		storageMap.put(StorageProperties.DB_MAX_CONNECTIONS.getName(), String.valueOf(StorageProperties.DB_MAX_CONNECTIONS.getFromConfig()));
		storageMap.put(StorageProperties.DB_CONNECTION_TIMEOUT_IN_SECS.getName(), String.valueOf(StorageProperties.DB_CONNECTION_TIMEOUT_IN_SECS.getFromConfig()));
		return storageMap.toString();
	}

	public static Object getTenantProperties() {
		Map<String, String> tenantMap = new HashMap<String, String>();
		tenantMap.put(TenantProperties.IS_SINGLE_TENANT.getName(), String.valueOf(TenantProperties.IS_SINGLE_TENANT.getFromConfig()));
		// As with the proxy values, this cast fails with ClassCastException if the allowed-classes
		// setting is not a String.
		tenantMap.put(TenantProperties.NS_JS_ALLOWED_CLASSES.getName(), (String) TenantProperties.NS_JS_ALLOWED_CLASSES.getFromConfig());
		tenantMap.put(TenantProperties.NS_JS_MONITOR_CPU_LIMIT.getName(), String.valueOf(TenantProperties.NS_JS_MONITOR_CPU_LIMIT.getFromConfig()));
		tenantMap.put(TenantProperties.NS_JS_MONITOR_MEMORY_LIMIT.getName(), String.valueOf(TenantProperties.NS_JS_MONITOR_MEMORY_LIMIT.getFromConfig()));
		tenantMap.put(TenantProperties.NS_JS_MONITOR_THREAD_POOL_SIZE.getName(), String.valueOf(TenantProperties.NS_JS_MONITOR_THREAD_POOL_SIZE.getFromConfig()));
		return tenantMap.toString();
	}
	/**
	 * Returns a new, empty, mutable HashMap on every call; the caller owns it and may fill it
	 * freely, since nothing here keeps a reference.
	 */
	public static Map<String, String> constructContextDetail() {
		return new HashMap<String, String>();
	}
	
	/**
	 * Blocks instantiation, as every member is static.
	 */
	private SetupFeatureUtility(){}
}
