package com.solvavo.middleware.common;

import com.solvavo.middleware.connectors.dataadapter.FileStorageProperties;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.service.EnvironmentService;
import com.solvavo.middleware.service.EnvironmentServiceImpl;
import com.solvavo.middleware.tenant.TenantException;
import com.solvavo.middleware.tenant.WritableTenantEnvManager;
import com.solvavo.middleware.tenant.impl.MTWritableTenantEnvManager;
import com.solvavo.middleware.tenant.impl.STWritableTenantEnvManager;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.TenantUtilities;

/**
 * Factory to create Tenant Environment Manager based on Single tenant or Multi-Tenant operation mode
 */
public final class TenantEnvManagerFactory {
    /**
     * The manager that the startup listener, the servlets and the timer share.
     */
    private static WritableTenantEnvManager<AppCache> tenantManager;

    private TenantEnvManagerFactory() {
        // Prevent instantiation of Util class
    }

    /**
     * Returns the shared manager, created and initialized on the first call; a failed creation
     * is not kept, so the next call tries again.
     */
    @SuppressWarnings("unchecked")
    public static synchronized WritableTenantEnvManager<AppCache> getTenantManager() throws TenantException {
        if (tenantManager == null) {
            tenantManager = createTenantManager();
        }
        return tenantManager;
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
