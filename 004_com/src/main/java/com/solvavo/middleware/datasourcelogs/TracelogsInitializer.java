/*
 * Starts the device request and response trace log handlers on the admin data source, each with
 * its own table name, but only when the server is not multi-tenant.
 */
package com.solvavo.middleware.datasourcelogs;

import com.wellato.middleware.db.manager.DatabaseManagerFactory;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.utilities.TenantUtilities;

public final class TracelogsInitializer {
    private static final Logger LOGGER = Logger.getLogger(TracelogsInitializer.class);

    /**
     * Initializes Tracelogs when not running multi-tenant.
     */
    public static void initialize() {
        // In multi-tenant mode nothing is started and the method returns without logging.
        boolean isMultiTenant = TenantUtilities.isMultiTenant();
        if (!isMultiTenant) {
            LOGGER.D().debugLog(Logger.T, "Initializing Tracelogs ");
            initializeTraceRequestHandler();
            initializeTraceResponseHandler();
        }
    }

    private static void initializeTraceRequestHandler() {
        // The request and response handlers share the same admin data source but are given
        // separate table names.
        LogDeviceRequestDataHandler.start(DatabaseManagerFactory.getDatabaseManager().getAdminDataSource(),
                "server_log_devicerequestdata");
        LOGGER.D().debugLog(Logger.T, "Initialized Tracelogs Request");
    }

    private static void initializeTraceResponseHandler() {
        LogDeviceResponseDataHandler.start(DatabaseManagerFactory.getDatabaseManager().getAdminDataSource(),
                "server_log_deviceresponsedata");
        LOGGER.D().debugLog(Logger.T, "Initialized Tracelogs Response ");
    }

    private TracelogsInitializer() {

    }
}
