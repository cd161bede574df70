/*
 * Creates a writable tenant environment manager for a given config. It wraps the config in an
 * EnvironmentServiceImpl, picks the multi- or single-tenant manager according to
 * TenantUtilities.isMultiTenant(), and initializes the manager before returning it. The private
 * constructor leaves only static use.
 */
package com.solvavo.middleware.common;

import com.solvavo.middleware.devicedb.TenantException;
import com.solvavo.middleware.environment.EnvironmentConfigBean;
import com.solvavo.middleware.service.EnvironmentService;
import com.solvavo.middleware.service.EnvironmentServiceImpl;
import com.solvavo.middleware.tenant.WritableTenantEnvManager;
import com.solvavo.middleware.tenant.impl.MTWritableTenantEnvManager;
import com.solvavo.middleware.tenant.impl.STWritableTenantEnvManager;
import com.solvavo.middleware.utilities.TenantUtilities;

public final class TenantEnvManagerFactory {

	private TenantEnvManagerFactory() {

	}

	public static WritableTenantEnvManager createTenantManager(EnvironmentConfigBean configBean) throws TenantException {

		WritableTenantEnvManager writabelTenantEnvManager;
		EnvironmentService dbService = new EnvironmentServiceImpl(configBean);
		if (TenantUtilities.isMultiTenant()) {
			writabelTenantEnvManager = new MTWritableTenantEnvManager(dbService);
		} else {
			writabelTenantEnvManager = new STWritableTenantEnvManager(dbService);
		}
		// Initialized here, so callers get a ready manager. A TenantException from initialize
		// propagates and no manager is returned.
		writabelTenantEnvManager.initialize();
		return writabelTenantEnvManager;

	}

}
