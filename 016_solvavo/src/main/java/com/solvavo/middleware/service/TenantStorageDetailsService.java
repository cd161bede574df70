/*
 * Decides whether a storage-connector write should be refused because the tenant has used its
 * storage quota. Only create, update, createBinary and updateBinary opcodes on storageConnector
 * services are checked. The quota comes from a TenantStorageDetail cached under the tenant's
 * environment id plus ".tenantStorageDetail," read through the request's "cacheDirector"
 * attribute. A missing director, a missing entry or a cache error all count as not exceeded.
 */
package com.solvavo.middleware.service;

import com.wellato.middleware.dbcommons.entity.TenantStorageDetail;
import com.wellato.mobilefabric.cache.director.CacheDirector;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterConnector;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterData;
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
    /**
     * Compared against getSizeLimit; a limit of -1 disables the check.
     */
    private static final double SIZE_UNLIMITED = -1;

    public boolean hasExceededStorageLimit(DataAdapterData dataAdapterData) {

        ServiceMetadata serviceMetadata = dataAdapterData.getServiceMetadata();
        String opcode = serviceMetadata.getServiceConfigParamByParamName("opcode");
        if (isStorageService(serviceMetadata) && isCheckRequiredForOpcode(opcode)) {
            DataControllerRequest request = dataAdapterData.getDataControllerRequest();
            return isMaxStorageReached(getTenantIdentifier(request), getCacheDirector(request));
        }
        return false;
    }

    /**
     * A null result means no usable detail. The cast sits inside the try, so an entry of the wrong
     * type is caught, logged and treated like a missing one.
     */
    TenantStorageDetail getTenantsDataFromCache(String tenantIdentifier, CacheDirector cacheDirector) {
        Object tenantStorageDetail;
        try {
            if (cacheDirector == null) {
                return null;
            }
            tenantStorageDetail = cacheDirector.getCache().retrieveFromCache(tenantIdentifier + TENANTS_STORAGE_DATA_CACHE_KEY_SUFFIX);
            if (tenantStorageDetail == null) {
                return null;
            }
            LOGGER.debug("Got tenant storage details from cache");
            return (TenantStorageDetail) tenantStorageDetail;
        } catch (Exception e) {
            LOGGER.error("Error while getting tenants data from cache", e);
            return null;
        }
    }

    boolean isMaxStorageReached(String tenantIdentifier, CacheDirector cacheDirector) {
        TenantStorageDetail tenantStorageDetail = getTenantsDataFromCache(tenantIdentifier, cacheDirector);
        // For example, limit 500 at percentage 100 gives true, limit 500 at 99.9 gives false, and
        // limit -1 at 150 gives false.
        return (tenantStorageDetail != null && tenantStorageDetail.getSizeLimit() != SIZE_UNLIMITED && (tenantStorageDetail.getPercentage() >= PERCENT));
    }

    private boolean isStorageService(ServiceMetadata serviceMetadata) {
        String serviceType = serviceMetadata.getService().getServiceType();
        return IdentityProvider.ConnectorType.storageConnector.nameEquals(serviceType);
    }

    /**
     * Matching ignores case, and a null opcode matches none of the four, so no check is made.
     */
    private boolean isCheckRequiredForOpcode(String opcode) {
        return DataAdapterConnector.OPCODE.create.toString().equalsIgnoreCase(opcode)
                || DataAdapterConnector.OPCODE.update.toString().equalsIgnoreCase(opcode)
                || DataAdapterConnector.OPCODE.createBinary.toString().equalsIgnoreCase(opcode)
                || DataAdapterConnector.OPCODE.updateBinary.toString().equalsIgnoreCase(opcode);
    }

    private String getTenantIdentifier(DataControllerRequest request) {
        // The tenant key is the ENVIRONMENT_ID property of the tenant bean tied to the request.
        return TenantUtilities.getTenantBeanFromDCRequest(request).getEnvProperty(EnvironmentProperties.ENVIRONMENT_ID.name());
    }

    private CacheDirector getCacheDirector(DataControllerRequest request) {
        return request.getAttribute("cacheDirector") != null
                ? (CacheDirector) request.getAttribute("cacheDirector")
                : null;
    }
}
