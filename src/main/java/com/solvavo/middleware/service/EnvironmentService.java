package com.solvavo.middleware.service;

import java.util.Map;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.tenant.TenantException;
import com.solvavo.middleware.tenant.impl.MultiTenantAppCache;

/**
 * Reads environment settings and published app definitions from the middleware database for the
 * tenant managers and the multi-tenant app cache.
 */
public interface EnvironmentService {

    /** Environment properties of the single-tenant setup (empty in multi-tenant mode). */
    Map<String, String> getEnvironmentDetails() throws TenantException;

    /** Environment properties of the given tenant, keyed by EnvironmentProperties names. */
    Map<String, String> getEnvironmentDetails(String tenantIdentifier) throws TenantException;

    /** Loads and builds the metadata of the given app version from the tenant's schema. */
    ApplicationMetadata fetchAppMetadataFromDatabase(AppVersion appVersion, String schemaName, String envGuid,
            MultiTenantAppCache multiTenantAppCache) throws AppRegistryException;
}
