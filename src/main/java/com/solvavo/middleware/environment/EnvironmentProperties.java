package com.solvavo.middleware.environment;

/**
 * Names of the environment-level settings of a tenant (cloud account, environment and gateway
 * settings). Each name is read from the server configuration, "SERVER_" + name first, then the
 * plain name, and stored in the tenant's environment properties under name(), where the tenant
 * bean's getEnvProperty looks it up.
 */
public enum EnvironmentProperties {
    ENVIRONMENT_ID,
    ENVIRONMENT_URL,
    TENANT_ID,
    KONY_ACCOUNT_ID,
    KONY_ACCOUNT_GUID,
    KONY_ACCOUNT_API_BASE_URL,
    KONY_ACCOUNT_UI_BASE_URL,
    ACCOUNTS_AUTH_URL,
    TRUST_AUTH_URL,
    CONSUMER_API_KEY,
    CONSUMER_API_SECRET,
    GATEWAY_CACHE_CAPACITY,
    HEALTH_CHECK_CACHE_DURATION,
    DEFAULT_LOG_LOCATION,
    KONY_SERVER_MAX_REQUEST_PER_MIN,
    KONY_SERVER_IDENTITY_SESSION_TOKEN_CACHE_DURATION_MIN,
    KONY_SERVER_TO_IDENTITY_AUTH_HEADER
}
