/*
 * Tenant-scoped timer cache update service that works against a named schema. Its service reload
 * follows the same steps as the database-backed variant, but computes no app diffs: it loads
 * changed applications, lists services up to the newest timestamp and removes the rest. Its
 * config-parameter reload does no work.
 */
package com.solvavo.middleware.service;

import com.solvavo.middleware.connectors.dataadapter.DataAdapterCache;
import com.solvavo.middleware.devicedb.TenantException;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.tenant.WritableTenantEnvManager;
import com.solvavo.middleware.timer.TimerDataObject;

import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

public class MultiTimerCacheUpdateService extends AbstractTimerCacheUpdateService {

    private static final Logger LOGGER = Logger.getLogger(MultiTimerCacheUpdateService.class);

    public MultiTimerCacheUpdateService(String schemaName) {
        super(schemaName);
    }

    public MultiTimerCacheUpdateService(WritableTenantEnvManager tenantEnvManager, String tenantIdentifier, String schemaName) {
        super(tenantEnvManager, tenantIdentifier, schemaName);
    }

    @Override
    public TimerDataObject reloadUpdateServicesAndRemoveDeletedServices(TimerDataObject existingServiceAndAssets, DataAdapterCache dataAdapterCache) throws SQLException, MiddlewareException {
        LOGGER.debug(String.format("Updating services and removing deleted services for tenant : %s", tenantIdentifier));
        // The stored date is the lower bound for finding changed applications, and the timestamp
        // they return is used both for the deletion check and as the date of the returned object.
        Timestamp servicesLastUpdatedTimeStamp = existingServiceAndAssets.getDate();
        Timestamp lastUpdatedTime = putApplicationsTocachebyGivenTime(servicesLastUpdatedTimeStamp, dataAdapterCache);
        TimerDataObject totalServicesinDb = getAllServiceIdsBeforeGivenTimestamp(lastUpdatedTime);
        removeDeletedServices(totalServicesinDb, existingServiceAndAssets, dataAdapterCache);
        return new TimerDataObject(null, totalServicesinDb.getServicesList(), lastUpdatedTime, totalServicesinDb.getAssetTypeMap());
    }

    @Override
    public Timestamp reloadUpdatedConfigServiceParams(Timestamp lastUpdatedTimeStamp) throws SQLException, TenantException {
        // Returns null for every call without querying, so callers never get a new timestamp from
        // it.
        return null;
    }
}
