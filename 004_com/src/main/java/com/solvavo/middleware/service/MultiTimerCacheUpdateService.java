/*
 * Refreshes the cached services of one tenant from the database on a timer. It loads applications
 * changed since the last stored timestamp, then drops cached services that no longer appear in the
 * database. It can also hold a fixed ConfigurationProperties that replaces the one the superclass
 * would look up.
 */
package com.solvavo.middleware.service;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.classloader.resources.ConfigurationProperties;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.tenant.TenantException;
import com.solvavo.middleware.tenant.WritableTenantEnvManager;
import com.solvavo.middleware.timer.TimerDataObject;

import java.sql.SQLException;
import java.sql.Timestamp;

public class MultiTimerCacheUpdateService extends AbstractTimerCacheUpdateService {

    private static final Logger LOGGER = Logger.getLogger(MultiTimerCacheUpdateService.class);
    /**
     * Stays null unless the two-argument constructor is used, in which case the superclass lookup
     * is bypassed.
     */
    private ConfigurationProperties configProperties;

    public MultiTimerCacheUpdateService(String schemaName) {
        super(schemaName);
    }

    public MultiTimerCacheUpdateService(final  String schemaName, final ConfigurationProperties configProperties) {
        this(schemaName);
        this.configProperties = configProperties;
    }

    public MultiTimerCacheUpdateService(WritableTenantEnvManager<AppCache> tenantEnvManager, String tenantIdentifier,
            String schemaName) {
        super(tenantEnvManager, tenantIdentifier, schemaName);
    }

    @Override
    public TimerDataObject reloadUpdateServicesAndRemoveDeletedServices(TimerDataObject existingServiceAndAssets)
            throws SQLException, MiddlewareException {
        LOGGER.D().debugLog(Logger.T, "Updating services and removing deleted services for tenant : {}",
                new Object[] { getTenantIdentifier() });
        // The order matters. Changed apps are loaded first, which yields the new timestamp, and
        // only service ids before that stamp count as existing when deciding what to remove.
        Timestamp servicesLastUpdatedTimeStamp = existingServiceAndAssets.getDate();
        Timestamp lastUpdatedTime = putApplicationsTocachebyGivenTime(servicesLastUpdatedTimeStamp);
        TimerDataObject totalServicesinDb = getAllServiceIdsBeforeGivenTimestamp(lastUpdatedTime);
        removeDeletedServices(totalServicesinDb, existingServiceAndAssets);
        // The returned object carries the new timestamp, so the next run only looks at changes
        // after it. Its first field is null.
        return new TimerDataObject(null, totalServicesinDb.getServicesList(), lastUpdatedTime,
                totalServicesinDb.getAssetTypeMap());
    }

    @Override
    protected ConfigurationProperties getConfigServicesBean(String tenantIdentifier) throws TenantException {
        // Falls back to the superclass lookup per tenant when no fixed properties were supplied.
        return configProperties != null ? configProperties : super.getConfigServicesBean(tenantIdentifier);
    }

}
