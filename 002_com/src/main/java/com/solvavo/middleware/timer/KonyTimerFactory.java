/*
 * Picks the timer for this process: the multi-tenant timer or the single-tenant notification
 * timer, by TenantUtilities.isMultiTenant. It replaces that choice with a web-app timer unless
 * thisAppType parses as true. The chosen timer is initialized before it is returned. An
 * SQLException from a constructor is wrapped in a MiddlewareException with TENANT_SQL_ERROR.
 */
package com.solvavo.middleware.timer;

import com.solvavo.middleware.environment.EnvironmentConfigBean;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.service.AbstractTimerCacheUpdateService;
import com.solvavo.middleware.tenant.WritableTenantEnvManager;
import com.solvavo.middleware.utilities.TenantUtilities;

import java.io.IOException;
import java.sql.SQLException;

/**
 * This factory is used to create a required {@link KonyTimer} instance based on single tenancy/multi tenancy
 * implementations
 */
public class KonyTimerFactory{

    public static AbstractKonyTimer getTimer(String thisAppType, EnvironmentConfigBean configBean,
            WritableTenantEnvManager tenantManager, AbstractTimerCacheUpdateService mobileFabricService)
            throws MiddlewareException, IOException {
        try {

            AbstractKonyTimer abstractKonyTimer;
            if (TenantUtilities.isMultiTenant()) {
                abstractKonyTimer = new KonyIntegrationMultiTenantTimer(configBean, tenantManager);

            } else {
                // Jars are reloaded only on the single-tenant path, before the timer is
                // constructed.
                mobileFabricService.reloadJars();
                abstractKonyTimer = new KonyNotificationTimerImpl(configBean, tenantManager);
            }

            // Boolean.parseBoolean returns true only for "true" in any case, so null, "false" or
            // "yes" all yield the web-app timer; the tenant timer above has already been
            // constructed either way.
            abstractKonyTimer = Boolean.parseBoolean(thisAppType) ? abstractKonyTimer :
                    new KonyWebAppTimer(configBean, tenantManager);

            // initialize runs before the timer is returned, so callers get a loaded timer; its own
            // failures are logged inside initialize.
            abstractKonyTimer.initialize();
            return abstractKonyTimer;

        } catch (SQLException e) {
            // The SQL message is passed as the argument of the error status.
            throw new MiddlewareException(e, Opstatus.TENANT_SQL_ERROR, new Object[] { e.getMessage() });
        }
    }
}
