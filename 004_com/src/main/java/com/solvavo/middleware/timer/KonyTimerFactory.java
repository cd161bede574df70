/*
 * Chooses, builds and initializes the timer that the middleware runs. It picks by tenancy mode and
 * by an application-type flag. Any SQL failure during setup is rethrown as a middleware error.
 */
package com.solvavo.middleware.timer;

import com.solvavo.middleware.environment.EnvironmentConfigBean;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.service.AbstractTimerCacheUpdateService;
import com.solvavo.middleware.tenant.WritableTenantEnvManager;
import com.solvavo.middleware.utilities.TenantUtilities;

import java.io.IOException;
import java.sql.SQLException;

public final class KonyTimerFactory {

    private KonyTimerFactory() {
    }

    /**
     * thisAppType is read as boolean text: only "true", in any case, keeps the tenancy-based
     * timer, while any other value, including null, yields a web-app timer.
     */
    public static AbstractKonyTimer getTimer(String thisAppType, EnvironmentConfigBean configBean,
            WritableTenantEnvManager<AppCache> tenantManager, AbstractTimerCacheUpdateService mobileFabricService)
            throws MiddlewareException, IOException {
        try {
            AbstractKonyTimer abstractKonyTimer;
            if (TenantUtilities.isMultiTenant()) {
                abstractKonyTimer = new KonyIntegrationMultiTenantTimer(configBean, tenantManager);
            } else {
                // Jars are reloaded only in single-tenant mode, and still run when the flag check
                // below replaces this timer.
                mobileFabricService.reloadJars();
                abstractKonyTimer = new KonyNotificationTimerImpl(configBean, tenantManager);
            }

            abstractKonyTimer = Boolean.parseBoolean(thisAppType) ? abstractKonyTimer
                    : new KonyWebAppTimer(configBean, tenantManager);
            // Initialization runs once, on whichever timer was kept.
            abstractKonyTimer.initialize();
            return abstractKonyTimer;
        } catch (SQLException e) {
            throw new MiddlewareException(e, Opstatus.TENANT_SQL_ERROR, e.getMessage());
        }
    }
}
