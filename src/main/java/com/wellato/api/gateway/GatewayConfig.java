package com.wellato.api.gateway;

import com.wellato.api.gateway.util.ServiceType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * What a gateway of one tenant needs: the kind of server, the tenant id and the tenant's settings
 * (ACCOUNT_ID_KEY, ENV_GUID_KEY, ACCOUNTS_AUTH_URL, TRUST_AUTH_URL,
 * IDENTITY_SESSION_TOKEN_CACHE_DURATION_MINS ...).
 */
public final class GatewayConfig {

    /** Minutes a checked token is kept in the gateway cache. */
    public static final String TOKEN_CACHE_DURATION_MINS = "IDENTITY_SESSION_TOKEN_CACHE_DURATION_MINS";

    private static final int DEFAULT_TOKEN_CACHE_DURATION_MINS = 5;

    private final ServiceType serviceType;
    private final String tenantId;
    private final Map<String, String> configParams;
    private final Object cacheDirector;

    GatewayConfig(ServiceType serviceType, String tenantId, Map<String, String> configParams, Object cacheDirector) {
        this.serviceType = serviceType;
        this.tenantId = tenantId;
        this.configParams = configParams == null ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(configParams));
        this.cacheDirector = cacheDirector;
    }

    public ServiceType getServiceType() {
        return serviceType;
    }

    public String getTenantId() {
        return tenantId;
    }

    public Map<String, String> getConfigParams() {
        return configParams;
    }

    public String getConfigParam(String name) {
        return configParams.get(name);
    }

    /**
     * The cache director the config was made with, or null.
     */
    public Object getCacheDirector() {
        return cacheDirector;
    }

    /**
     * Minutes a checked token stays cached (5 when unset or not a number, 0 disables the cache).
     */
    public int getTokenCacheDurationMins() {
        return NumberUtils.toInt(getConfigParam(TOKEN_CACHE_DURATION_MINS), DEFAULT_TOKEN_CACHE_DURATION_MINS);
    }
}
