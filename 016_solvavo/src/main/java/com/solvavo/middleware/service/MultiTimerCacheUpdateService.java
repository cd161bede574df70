/*
 * Timer cache updater that can be built from only a schema name and can use injected
 * ConfigurationProperties in place of the superclass lookup. Its reload loads changed applications
 * and removes deleted services in the same order as the database implementation, but it has no app
 * diff step.
 */
package com.solvavo.middleware.service;

import com.solvavo.middleware.classloader.resources.ConfigurationProperties;
import com.solvavo.middleware.devicedb.TenantException;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.tenant.WritableTenantEnvManager;
import com.solvavo.middleware.timer.TimerDataObject;

import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MultiTimerCacheUpdateService extends AbstractTimerCacheUpdateService {

    private static final Logger LOGGER = LogManager.getLogger(MultiTimerCacheUpdateService.class);
    /**
     * Set only by the two-argument constructor; it stays null otherwise, and the superclass lookup
     * is then used.
     */
    private ConfigurationProperties configProperties;

    public MultiTimerCacheUpdateService(String schemaName) {
        super(schemaName);
    }

    public MultiTimerCacheUpdateService(String schemaName, ConfigurationProperties configProperties) {
        this(schemaName);
        this.configProperties = configProperties;
    }

    public MultiTimerCacheUpdateService(WritableTenantEnvManager<AppCache> tenantEnvManager, String tenantIdentifier, String schemaName) {
        super(tenantEnvManager, tenantIdentifier, schemaName);
    }

    @Override
    public TimerDataObject reloadUpdateServicesAndRemoveDeletedServices(TimerDataObject existingServiceAndAssets)
            throws SQLException, MiddlewareException {
        // The new timestamp returned by the first step both bounds the id scan and is handed back
        // for the next reload.
        LOGGER.debug("Updating services and removing deleted services for tenant : {}", tenantIdentifier);
        Timestamp servicesLastUpdatedTimeStamp = existingServiceAndAssets.getDate();
        Timestamp lastUpdatedTime = putApplicationsTocachebyGivenTime(servicesLastUpdatedTimeStamp);
        TimerDataObject totalServicesinDb = getAllServiceIdsBeforeGivenTimestamp(lastUpdatedTime);
        removeDeletedServices(totalServicesinDb, existingServiceAndAssets);
        return new TimerDataObject(null, totalServicesinDb.getServicesList(), lastUpdatedTime,
                totalServicesinDb.getAssetTypeMap());
    }

    @Override
    protected ConfigurationProperties getConfigServicesBean(String tenantIdentifier) throws TenantException {
        // With a null configProperties the superclass lookup for the tenant runs instead.
        return configProperties != null ? configProperties : super.getConfigServicesBean(tenantIdentifier);
    }

}
