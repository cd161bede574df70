package com.wellato.middleware.apps.service;

import com.wellato.web.KonyAppConfig;

import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Implementations here are created with new rather than injected, so the Service annotation on the
 * interface does not supply them.
 */
@Service("environmentService")
public interface EnvironmentService {

    /**
     * This function retrieves environment details of a tenant identified by
     * tenantIdentifier.
     *
     * @param tenantIdentifier, the identifier variable that uniquely identifies
     * the tenant.
     * @return the Map with configuration parameters associated with
     * environment. These parameters are the result of combining parameters from
     * tenant and environment specific configuration parameters. For tenant
     * specific configuration parameters override environment specific
     * configuration parameters.
     */
    public Map<String, String> getEnvironmentDetails(String tenantIdentifier);

    /**
     * Tenant-less form; the implementation returns an empty map in multi-tenant mode.
     */
    public Map<String, String> getEnvironmentDetails();

    /**
     * Builds the app configuration for the given app id from its stored web app properties.
     */
    public KonyAppConfig getAppConfig(String appid);
}
