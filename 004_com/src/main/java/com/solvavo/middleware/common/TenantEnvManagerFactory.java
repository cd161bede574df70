/*
 * Builds the writable tenant environment manager, picking the multi-tenant or single-tenant
 * implementation from TenantUtilities.isMultiTenant(); both get a new EnvironmentServiceImpl. In
 * multi-tenant mode a file storage connection limit is registered before the manager is
 * initialized.
 */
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

public final class TenantEnvManagerFactory {

	/**
	 * The limit of 30 is written into the map configuration only in multi-tenant mode, so
	 * single-tenant runs leave that setting unchanged.
	 */
	private static final int FILE_STORAGE_DB_MAX_CONNECTIONS = 30;
	/**
	 * Method to create the tenant config manager depending upon the mode in which the server is running
	 * @return the initialized tenant environment manager
	 */
	public static WritableTenantEnvManager<AppCache> createTenantManager() throws TenantException {
		EnvironmentService dbService = new EnvironmentServiceImpl();
		WritableTenantEnvManager<AppCache> writeableTenantEnvManager = null;
		if (TenantUtilities.isMultiTenant()) {
			writeableTenantEnvManager = new MTWritableTenantEnvManager(dbService);
			ConfigUtility.addPropertyInMapConfiguration(FileStorageProperties.FILE_STORAGE_DB_MAX_CONNECTIONS.getName(), FILE_STORAGE_DB_MAX_CONNECTIONS);
		} else {
			writeableTenantEnvManager = new STWritableTenantEnvManager(dbService);
		}
		// Callers get an already initialized manager, and any TenantException from initialize()
		// reaches them.
		writeableTenantEnvManager.initialize();
		return writeableTenantEnvManager;
	}

	/**
	 * The private constructor stops instantiation, so the static method is the only way in.
	 */
	private TenantEnvManagerFactory() {

	}

	
}
