/*
 * Builds and initializes the timer for the current deployment. In multi-tenant mode it creates a
 * multi-tenant integration timer. Otherwise it first reloads jars through the given cache update
 * service and then creates a notification timer. Unless the app-type string parses as true, that
 * choice is replaced by a web-app timer. Any SQLException raised along the way is wrapped as a
 * tenant SQL error.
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

public class KonyTimerFactory {

    /*
     * Returns KonyTimer instance
     * 
     * @return KonyTimer @throws MiddlewareException
     */
    public static AbstractKonyTimer getTimer(String thisAppType, EnvironmentConfigBean configBean,
            WritableTenantEnvManager<AppCache> tenantManager, AbstractTimerCacheUpdateService mobileFabricService)
            throws MiddlewareException, IOException {
        try {
            AbstractKonyTimer abstractKonyTimer;
            if (TenantUtilities.isMultiTenant()) {
                abstractKonyTimer = new KonyIntegrationMultiTenantTimer(configBean, tenantManager);
            } else {
                // In single-tenant mode the jars are reloaded here even when the next step swaps
                // in a web-app timer.
                mobileFabricService.reloadJars();
                abstractKonyTimer = new KonyNotificationTimerImpl(configBean, tenantManager);
            }

            // Boolean.parseBoolean is true only for "true" in any letter case, so "TRUE" keeps the
            // timer chosen above, while "yes", an empty string or null all give a KonyWebAppTimer.
            abstractKonyTimer = (Boolean.parseBoolean(thisAppType) ? abstractKonyTimer
                    : new KonyWebAppTimer(configBean, tenantManager));
            // The timer is initialized before it is returned, so callers receive it ready to
            // schedule.
            abstractKonyTimer.initialize();
            return abstractKonyTimer;
        } catch (SQLException e) {
            throw new MiddlewareException(e, Opstatus.TENANT_SQL_ERROR, new Object[] { e.getMessage() });
        }
    }
}
