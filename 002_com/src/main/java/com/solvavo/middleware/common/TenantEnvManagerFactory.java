package com.solvavo.middleware.common;

import com.solvavo.middleware.connectors.dataadapter.FileStorageProperties;
import com.solvavo.middleware.devicedb.TenantException;
import com.solvavo.middleware.service.EnvironmentService;
import com.solvavo.middleware.service.EnvironmentServiceImpl;
import com.solvavo.middleware.tenant.WritableTenantEnvManager;
import com.solvavo.middleware.tenant.impl.MTWritableTenantEnvManager;
import com.solvavo.middleware.tenant.impl.STWritableTenantEnvManager;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.TenantUtilities;

/**
 * Factory to create Tenant Environment Manager based on Single tenant or Multi-Tenant operation mode
 */
public final class TenantEnvManagerFactory {
    private TenantEnvManagerFactory() {
        // Prevent instantiation of Util class
    }

    /**
     * Returns an initialized manager; initialize failures surface as TenantException.
     */
    public static WritableTenantEnvManager createTenantManager() throws TenantException {
        EnvironmentService dbService = new EnvironmentServiceImpl();
        WritableTenantEnvManager writeableTenantEnvManager = null;

        // Check if we are running in MT mode
        if (TenantUtilities.isMultiTenant()) {
            writeableTenantEnvManager = new MTWritableTenantEnvManager(dbService);
            // In multi-tenant mode the file storage database pool size is set to 30 before
            // initialize runs.
            ConfigUtility.addPropertyInMapConfiguration(
			    	FileStorageProperties.FILE_STORAGE_DB_MAX_CONNECTIONS.getName(), 30); //default connection pool size
        } else {
            writeableTenantEnvManager = new STWritableTenantEnvManager(dbService);
        }
        // Both modes need this call before the manager is returned.
        writeableTenantEnvManager.initialize();

        return writeableTenantEnvManager;
    }
}
