/*
 * Holds string keys and names used for tenant handling: bean names, credential field names, the
 * cloud properties file name and conf folder, and cache, timer and health-check configuration
 * keys, plus one int database error code. Every field is a compile-time constant, so callers pick
 * up a changed value only after recompiling.
 */
package com.solvavo.middleware.common;

public final class TenantConstants {

	private TenantConstants() {

	}

	public static final String TENANT_BEAN = "tenantBean";

	public static final String TENANT_ENV_MANAGER = "tenantEnvManager";

	public static final String CONSUMER_KEY = "consumer_key";

	public static final String CONSUMER_SECRET = "consumer_secret";

	public static final String CLOUD_PROPERTIES_FILENAME = "cloud.properties";
	/**
	 * The leading slash is part of the value, which matters when it is joined to another path.
	 */
	public static final String CONF_FOLDER = "/conf";
	public static final String TENANT_LRU_CACHE_EVICTION_LIMIT = "KONY_SERVER_TENANT_LRU_CACHE_EVICTION_LIMIT";

	public static final String APP_LRU_CACHE_EVICTION_LIMIT = "KONY_SERVER_APP_LRU_CACHE_EVICTION_LIMIT";
	public static final String TENANT_IDENTIFIER = "tenant_identifier";
	public static final String TENANT_SCHEMA_NAME = "schema_name";
	public static final String TIMER_TENANT_BACKGROUND_THREADS = "KONY_SERVER_TIMER_TENANT_BACKGROUND_THREADS";
	public static final String TIMER_THREAD_TIMEOUT = "TIMER_THREAD_TIMEOUT";
	
	public static final String IS_SINGLE_TENANT = "KONY_SERVER_IS_SINGLE_TENANT";
	public static final String TENANT_ENV_ID = "TENANTENVID";
	/**
	 * Uses dotted upper case, unlike the underscore style of the other configuration keys here.
	 */
	public static final String HEALTH_CHECK_CACHE_DURATION = "HEALTHCHECK.CACHE.DURATION";

	public static final int MYSQL_UNKNOWN_DATABASE_ERROR_CODE = 1049;
}
