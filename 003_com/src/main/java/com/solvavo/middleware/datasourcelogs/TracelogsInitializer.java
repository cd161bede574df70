/*
 * Starts trace log purging for device request and response data, each with the admin data source
 * and its own table prefix, but only on single-tenant servers.
 */
package com.solvavo.middleware.datasourcelogs;

import com.wellato.middleware.db.manager.DatabaseManagerFactory;
import com.solvavo.middleware.utilities.TenantUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class TracelogsInitializer {

    private static final Logger LOGGER = LogManager.getLogger(TracelogsInitializer.class);

    private TracelogsInitializer() {
    }

    public static void initialize() {
        boolean isMultiTenant = TenantUtilities.isMultiTenant();
        // In multi-tenant mode neither handler is started, so both purge objects stay null and
        // trace messages get no day key; calling initialize again changes nothing once they exist.
        if (!isMultiTenant) {
            LOGGER.debug("Initializing Tracelogs ");
            initializeTraceRequestHandler();
            initializeTraceResponseHandler();
        }
    }

    private static void initializeTraceRequestHandler() {
        LogDeviceRequestDataHandler.start(DatabaseManagerFactory.getDatabaseManager().getAdminDataSource(),
                "server_log_devicerequestdata");
        LOGGER.debug("Initialized Tracelogs Request");
    }

    private static void initializeTraceResponseHandler() {
        LogDeviceResponseDataHandler.start(DatabaseManagerFactory.getDatabaseManager().getAdminDataSource(),
                "server_log_deviceresponsedata");
        LOGGER.debug("Initialized Tracelogs Response ");

    }
}
