/*
 * Runs the active environment's application health checks and turns the results into a JSON status
 * map. Both helpers look up the AppHealthCheck from EnvironmentFactory on each call.
 * getHealthCheck chains them: it first collects the beans, then lets adminHealthCheck fill a map
 * that Gson serializes.
 */
package com.solvavo.middleware.healthcheck;

import com.google.gson.Gson;
import com.wellato.mobilefabric.cache.director.CacheDirector;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.common.ServerProperties;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.tenant.TenantBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HealthCheckUtils {

    private static final Logger LOGGER = Logger.getLogger(HealthCheckUtils.class);

    public String getHealthCheck(final TenantBean<AppCache> tenantBean, final CacheDirector cacheDirector) {
        Gson gson = new Gson();

        // Admin checks apply unless this is the services WAR. The queue check is never skipped
        // here, because ignoreQueueFlag is passed as false.
        boolean isAdmin = !ServerProperties.isServicesWar();
        List<AppHealthCheckBean> appHealthCheckBeanList = this.getAppHealthCheckBeanList(tenantBean, isAdmin, false,
                cacheDirector);
        Map<String, String> healthcheckMap = new HashMap<>();

        // The boolean result is ignored; only the entries written into healthcheckMap reach the
        // JSON output.
        this.buildAndGetOverAllHealthCheckStatus(healthcheckMap, appHealthCheckBeanList);

        return gson.toJson(healthcheckMap);
    }

    public List<AppHealthCheckBean> getAppHealthCheckBeanList(final TenantBean<AppCache> tenantBean,
            final boolean isAdmin, final boolean ignoreQueueFlag, final CacheDirector cacheDirector) {

        AppHealthCheck healthCheck = EnvironmentFactory.getEnvironment().getAppHealthCheck();

        List<AppHealthCheckBean> messageList = healthCheck.getAppHealthCheckBeanList(isAdmin, ignoreQueueFlag,
                tenantBean, cacheDirector);

        // The guard means the list is only walked for logging when debug output is enabled.
        if (LOGGER.D().isDebugEnabled()) {
            for (AppHealthCheckBean bean : messageList) {
                LOGGER.D().debugLog(Logger.T, "Message {} = {}", bean.getHealthMessage(), bean.getHealthStatus());
            }
        }

        return messageList;
    }

    /**
     * Returns whatever adminHealthCheck reports as the overall status, and fills healthcheckMap as
     * a side effect.
     */
    public boolean buildAndGetOverAllHealthCheckStatus(final Map<String, String> healthcheckMap,
            final List<AppHealthCheckBean> appHealthCheckBeanList) {

        AppHealthCheck healthCheck = EnvironmentFactory.getEnvironment().getAppHealthCheck();

        return healthCheck.adminHealthCheck(healthcheckMap, appHealthCheckBeanList);
    }
}
