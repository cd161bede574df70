/*
 * Shared keys, cache type names and message templates for the cache diagnosis feature, where each
 * {} in a template is filled with a host or a cache type.
 */
package com.solvavo.middleware.diagnosis.constants;

public final class CacheFeatureConstants {

    private CacheFeatureConstants() {
    }

    public static final String HOST = "cache_host";

    /**
     * Its value is the same as the cache_type parameter name registered in CacheFeature.
     */
    public static final String TYPE = "cache_type";

    public static final String MIDDLEWARE_DIAG_KEY = "Middleware_Diag_Key";

    public static final String MIDDLEWARE_DIAG_VALUE = "Middleware_Diag_Value";

    public static final int CACHE_EXPIRY_TIME_IN_SECONDS = 20;

    /**
     * Holds the same value as the literal in CacheFeature's recalibration criterion, which does
     * not refer to this constant, so changing one leaves the other as it was.
     */
    public static final String EHCAHE = "ehcache";

    public static final String REDIS = "redis";

    public static final String MEMCACHED = "memcached";

    public static final String GET_ERROR_DESC = "Error probing GET Latency, " +
            "verify connection to host {}";

    public static final String PUT_ERROR_DESC = "Error probing PUT Latency, " +
            "verify connection to host {}";

    public static final String KEY_ERROR_DESC = "Error probing Key Count, " +
            "verify connection to host {}";

    public static final String CONN_ERROR_DESC = "Error establishing connection to host {}";

    public static final String TYPE_ERROR_DESC = "Error probing type, verify connection to host {}";

    public static final String CURR_CONN_ERROR_DESC = "Error probing current conn, verify connection to host {}";

    public static final String SIZE_ERROR_DESC = "Error probing cache size, verify connection to host {}";

    public static final String VERSION_ERROR_DESC = "Error probing version, verify connection to host {}";

    public static final String UNSUPPORTED_OP_ERROR = "Param Probing not supported for this cache Type {}";

    /**
     * Passed as the last argument of CacheFeature's only recalibration criterion, for
     * cache_total_keys; that parameter is registered with 3, and 4 equals CacheFeature's
     * MAX_DEPTH.
     */
    public static final int CACHE_KEY_COUNT_NEW_DEPTH = 4;

}
