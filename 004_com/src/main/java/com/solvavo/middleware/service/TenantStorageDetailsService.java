/*
 * Decides whether a storage write should be refused because the tenant's storage quota is used up.
 * It reads a per-tenant storage detail from the cache director attached to the request. Only
 * create, update, createBinary and updateBinary calls on storage connector services are checked.
 * Any other call, a missing cache director, a cache miss or a cache error all count as not
 * exceeded.
 */
package com.solvavo.middleware.service;

import com.wellato.middleware.dbcommons.entity.TenantStorageDetail;
import com.wellato.mobilefabric.cache.director.CacheDirector;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterData;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterOperandCode;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.environment.EnvironmentProperties;
import com.solvavo.middleware.identityproviders.IdentityProvider;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.utilities.TenantUtilities;

public class TenantStorageDetailsService {

    private static final Logger LOGGER = Logger.getLogger(TenantStorageDetailsService.class);

    /**
     * Cache key is the tenant identifier followed by this suffix.
     */
    private static final String TENANTS_STORAGE_DATA_CACHE_KEY_SUFFIX = ".tenantStorageDetail";
    private static final int PERCENT = 100;
    /**
     * A sizeLimit equal to -1 marks a tenant without a limit, which is never reported as full.
     */
    private static final double SIZE_UNLIMITED = -1;

    public boolean hasExceededStorageLimit(DataAdapterData dataAdapterData) {
        ServiceMetadata serviceMetadata = dataAdapterData.getServiceMetadata();
        String opcode = serviceMetadata.getServiceConfigParamByParamName("opcode");
        // The opcode comes from the service config parameter "opcode"; a null opcode matches none
        // of the checked codes.
        if (isStorageService(serviceMetadata) && isCheckRequiredForOpcode(opcode)) {
            DataControllerRequest request = dataAdapterData.getDataControllerRequest();
            return isMaxStorageReached(getTenantIdentifier(request), getCacheDirector(request));
        }
        return false;
    }

    /**
     * Returns null when there is no director, no cached entry, or any exception, including a
     * failed cast.
     */
    TenantStorageDetail getTenantsDataFromCache(String tenantIdentifier, CacheDirector cacheDirector) {
        try {
            if (cacheDirector == null) {
                return null;
            }
            Object tenantStorageDetail = cacheDirector.getCache().retrieveFromCache(
                    tenantIdentifier + TENANTS_STORAGE_DATA_CACHE_KEY_SUFFIX);
            if (tenantStorageDetail == null) {
                return null;
            }
            LOGGER.D().debugLog(Logger.T, "Got tenant storage details from cache");
            return (TenantStorageDetail) tenantStorageDetail;
        } catch (Exception exc) {
            LOGGER.E().errorLog(Logger.T, "Error while getting tenants data from cache", exc);
            return null;
        }
    }

    boolean isMaxStorageReached(String tenantIdentifier, CacheDirector cacheDirector) {
        TenantStorageDetail tenantStorageDetail = getTenantsDataFromCache(tenantIdentifier, cacheDirector);
        // Example: sizeLimit 500 and percentage 100 gives true; percentage 99.9 gives false;
        // sizeLimit -1 gives false at any percentage.
        return tenantStorageDetail != null && (tenantStorageDetail.getSizeLimit() != SIZE_UNLIMITED)
                && (tenantStorageDetail.getPercentage() >= PERCENT);
    }

    private boolean isStorageService(ServiceMetadata serviceMetadata) {
        String serviceType = serviceMetadata.getService().getServiceType();
        return IdentityProvider.ConnectorType.storageConnector.nameEquals(serviceType);
    }

    private boolean isCheckRequiredForOpcode(String opcode) {
        return DataAdapterOperandCode.create.nameEquals(opcode) || DataAdapterOperandCode.update.nameEquals(opcode)
                || DataAdapterOperandCode.createBinary.nameEquals(opcode)
                || DataAdapterOperandCode.updateBinary.nameEquals(opcode);
    }

    private String getTenantIdentifier(DataControllerRequest request) {
        // The tenant identifier used for the cache key is the ENVIRONMENT_ID property of the
        // tenant bean for this request.
        return TenantUtilities.getTenantBeanFromDCRequest(request).getEnvProperty(EnvironmentProperties.ENVIRONMENT_ID.name());
    }

    private CacheDirector getCacheDirector(DataControllerRequest request) {
        // A missing "cacheDirector" attribute yields null, which makes the storage check pass.
        return request.getAttribute("cacheDirector") != null ? (CacheDirector) request
                .getAttribute("cacheDirector") : null;
    }
}
