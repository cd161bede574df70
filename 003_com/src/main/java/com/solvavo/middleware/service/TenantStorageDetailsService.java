package com.solvavo.middleware.service;

import com.wellato.middleware.dbcommons.entity.TenantStorageDetail;
import com.wellato.mobilefabric.cache.director.CacheDirector;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterData;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterOperandCode;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.environment.EnvironmentProperties;
import com.solvavo.middleware.identityproviders.IdentityProvider;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.utilities.TenantUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TenantStorageDetailsService {

    private static final Logger LOGGER = LogManager.getLogger(TenantStorageDetailsService.class);
    private static final String TENANTS_STORAGE_DATA_CACHE_KEY_SUFFIX = ".tenantStorageDetail";
    private static final int PERCENT = 100;
    private static final double SIZE_UNLIMITED = -1;

    /**
     * Checks whether storage size has reached the max allowed limit or not. Here {@code opcode} will {@code create} or {@code update} for normal binary
     * upload through storage service. If {@code opcode} is {@code createBinary} or {@code updateBinary} then it is raw binary uploads.
     *
     * @param dataAdapterData
     *            {@code DataAdapterData}
     * @return true when storage size has exceeded the limit otherwise false
     */
    public boolean hasExceededStorageLimit(DataAdapterData dataAdapterData) {
        // The metadata lookup runs before the service-type test, so serviceMetadata must be
        // non-null for every call, even for services that are not storage services.
        ServiceMetadata serviceMetadata = dataAdapterData.getServiceMetadata();
        String opcode = serviceMetadata.getServiceConfigParamByParamName("opcode");
        if (isStorageService(serviceMetadata) && isCheckRequiredForOpcode(opcode)) {
            DataControllerRequest request = dataAdapterData.getDataControllerRequest();
            return isMaxStorageReached(getTenantIdentifier(request), getCacheDirector(request));
        }
        return false;
    }

    /**
     * Gets the tenants data from cache.
     *
     * @param tenantIdentifier
     *            TenantEnvironmentId
     * @param cacheDirector
     *            The cache director object
     * @return The tenant data from cache.
     */
    TenantStorageDetail getTenantsDataFromCache(String tenantIdentifier, CacheDirector cacheDirector) {
        TenantStorageDetail storageData = null;
        try {
            // Without a cache director there is nothing to read, so null is returned and no limit
            // applies.
            if (cacheDirector == null) {
                return storageData;
            }
            // The cache key is the tenant identifier plus ".tenantStorageDetail"; a null
            // identifier gives the key "null.tenantStorageDetail".
            Object obj = cacheDirector.getCache().retrieveFromCache(tenantIdentifier + TENANTS_STORAGE_DATA_CACHE_KEY_SUFFIX);
            if (obj != null) {
                LOGGER.debug("Got tenant storage details from cache");
                storageData = (TenantStorageDetail) obj;
            }
        } catch (Exception e) {
            LOGGER.error("Error while getting tenants data from cache", e);
        }
        return storageData;
    }

    /**
     * Check whether max storage is reached. It will not check if tenants adapter storage details are not available in cache or not having size limit set.
     *
     * @param tenantIdentifier
     *            TenantEnvironmentId
     * @param cacheDirector
     *            Cache director
     * @return true when max storage size is reached otherwise false
     */
    boolean isMaxStorageReached(String tenantIdentifier, CacheDirector cacheDirector) {
        TenantStorageDetail data = getTenantsDataFromCache(tenantIdentifier, cacheDirector);
        // A size limit of -1 means unlimited and skips the check; otherwise 100 percent or more
        // counts as reached, so 99.9 passes and 100.0 blocks.
        return data != null && data.getSizeLimit() != SIZE_UNLIMITED && data.getPercentage() >= PERCENT;
    }

    private boolean isStorageService(ServiceMetadata serviceMetadata) {
        String serviceType = serviceMetadata.getService().getServiceType();
        return IdentityProvider.ConnectorType.storageConnector.nameEquals(serviceType);
    }

    /**
     * Only these four opcodes add data; reads and deletes are never blocked by the storage limit.
     */
    private boolean isCheckRequiredForOpcode(String opcode) {
        return DataAdapterOperandCode.create.nameEquals(opcode) || DataAdapterOperandCode.update.nameEquals(opcode)
                || DataAdapterOperandCode.createBinary.nameEquals(opcode) || DataAdapterOperandCode.updateBinary.nameEquals(opcode);
    }

    private String getTenantIdentifier(DataControllerRequest request) {
        return TenantUtilities.getTenantBeanFromDCRequest(request).getEnvProperty(EnvironmentProperties.ENVIRONMENT_ID.name());
    }

    private CacheDirector getCacheDirector(DataControllerRequest request) {
        // Returns null when the request carries no "cacheDirector" attribute, which in turn
        // disables the limit check.
        return (request.getAttribute("cacheDirector") != null) ? (CacheDirector) request.getAttribute("cacheDirector") : null;
    }
}
