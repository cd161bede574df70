/*
 * Static factory that wraps a tenant's integration server-to-server communicator in an
 * AdminConfigurationProviderImpl, so callers get an AdminConfigurationProvider without naming the
 * implementation.
 */
package com.wellato.middleware.admin.engine.util;

import com.wellato.adapter.admin.engine.AdminConfigurationProvider;
import com.wellato.middleware.admin.engine.impl.AdminConfigurationProviderImpl;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.tenant.TenantBean;

public final class AdminEngineUtils {

    private static final Logger LOGGER = Logger.getLogger(AdminEngineUtils.class);

    private AdminEngineUtils() {
    }

    public static AdminConfigurationProvider getAdminConfigProvider(TenantBean<AppCache> tenantBean) {
        LOGGER.D().debugLog(Logger.T, "Creating AdminConfigurationProviderImpl object.");
        // A new provider is built on every call; nothing is cached.
        return new AdminConfigurationProviderImpl(tenantBean.getIntegrationServerToServerCommunicator());
    }
}
