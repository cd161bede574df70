/*
 * Decides whether a write to a storage-connector service must be refused because the tenant's
 * cached storage usage has reached its limit. hasExceededStorageLimit checks only services whose
 * type matches storageConnector and whose opcode is create, update, createBinary or updateBinary.
 * It takes the tenant's ENVIRONMENT_ID as the identifier and the CacheDirector from the
 * "cacheDirector" request attribute, then reads the TenantStorageDetail cached under that
 * identifier plus ".tenantStorageDetail". A missing director, a missing entry or any cache error
 * gives false, so the request is let through when no usage data is available.
 */
package com.solvavo.middleware.service;

import com.wellato.middleware.dbcommons.entity.TenantStorageDetail;
import com.wellato.mobilefabric.cache.director.CacheDirector;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterConnector;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterData;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.environment.EnvironmentProperties;
import com.solvavo.middleware.identityproviders.MBaaSIdentityProvider;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.utilities.TenantUtilities;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class takes care of getting tenants data from cache and validating if max storage limit has reached.
 */
public class TenantStorageDetailsService {

	private static final Logger LOGGER = LogManager.getLogger(TenantStorageDetailsService.class);

	/**
	 * Appended to the tenant identifier to form the cache key, so an identifier T is looked up as
	 * "T.tenantStorageDetail".
	 */
	private static final String TENANTS_STORAGE_DATA_CACHE_KEY_SUFFIX = ".tenantStorageDetail";
	private static final int PERCENT = 100;
	/**
	 * Size limit value that marks a tenant without a storage cap; it is compared with != against
	 * the cached double, so only an exact -1 counts as unlimited.
	 */
	private static final double SIZE_UNLIMITED = -1;

	/**
	 * Returns true only for a checked opcode on a storage service whose tenant is at or over
	 * quota; every other service or opcode returns false without touching the cache.
	 */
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
	 * Returns null in three cases: no director, no entry under the key, or any exception. The cast
	 * sits inside the try, so an entry of another type is also caught, logged and treated as
	 * absent.
	 */
	TenantStorageDetail getTenantsDataFromCache(String tenantIdentifier, CacheDirector cacheDirector) {
		try {
			if (cacheDirector == null) {
				return null;
			}
			Object tenantStorageDetail = cacheDirector.getCache()
					.retrieveFromCache(tenantIdentifier + TENANTS_STORAGE_DATA_CACHE_KEY_SUFFIX);
			if (tenantStorageDetail == null) {
				return null;
			}
			LOGGER.debug("Got tenant storage details from cache");
			return (TenantStorageDetail) tenantStorageDetail;
		} catch (Exception e) {
			LOGGER.error("Error while getting tenants data from cache", e);
		}
		return null;
	}

	/**
	 * Example: a cached limit of 500 with percentage 100 gives true, and percentage 99 gives
	 * false. A limit of -1 gives false whatever the percentage. A null detail also gives false.
	 */
	boolean isMaxStorageReached(String tenantIdentifier, CacheDirector cacheDirector) {
		TenantStorageDetail tenantStorageDetail = getTenantsDataFromCache(tenantIdentifier, cacheDirector);
		return tenantStorageDetail != null && tenantStorageDetail.getSizeLimit() != SIZE_UNLIMITED
				&& (tenantStorageDetail.getPercentage() >= PERCENT);
	}

	private boolean isStorageService(ServiceMetadata serviceMetadata) {
		String serviceType = serviceMetadata.getService().getServiceType();
		return StringUtils.equalsIgnoreCase(serviceType,
				MBaaSIdentityProvider.CONNECTOR_TYPE_ENUM.storageConnector.name());
	}

	/**
	 * The comparison ignores case, and a null opcode matches none of the four names, so the check
	 * is skipped.
	 */
	private boolean isCheckRequiredForOpcode(String opcode) {
		return DataAdapterConnector.OPCODE.create.toString().equalsIgnoreCase(opcode)
				|| DataAdapterConnector.OPCODE.update.toString().equalsIgnoreCase(opcode)
				|| DataAdapterConnector.OPCODE.createBinary.toString().equalsIgnoreCase(opcode)
				|| DataAdapterConnector.OPCODE.updateBinary.toString().equalsIgnoreCase(opcode);
	}

	/**
	 * The tenant's environment id doubles as the prefix of the cache key built in
	 * getTenantsDataFromCache.
	 */
	private String getTenantIdentifier(DataControllerRequest request) {
		return TenantUtilities.getTenantBeanFromDCRequest(request)
				.getEnvProperty(EnvironmentProperties.ENVIRONMENT_ID.name());
	}

	/**
	 * Yields null when the attribute is absent, and getTenantsDataFromCache then reports no data.
	 */
	private CacheDirector getCacheDirector(DataControllerRequest request) {
		return request.getAttribute("cacheDirector") != null
				? (CacheDirector) request.getAttribute("cacheDirector")
				: null;
	}
}
