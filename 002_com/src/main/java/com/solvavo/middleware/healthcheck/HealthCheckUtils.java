/*
 * Runs the active environment's health check and turns the results into JSON. getHealthCheck
 * treats anything other than the services WAR as admin, gathers beans with the queue probe
 * included, lets the environment's adminHealthCheck fill a string map, and serializes that map
 * with Gson. The boolean returned by the fill step is dropped there.
 */
package com.solvavo.middleware.healthcheck;

import com.google.gson.Gson;
import com.wellato.mobilefabric.cache.director.CacheDirector;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HealthCheckUtils {

    private static final Logger LOGGER = LogManager.getLogger(HealthCheckUtils.class);

    public String getHealthCheck(TenantBean<AppCache> tenantBean, CacheDirector cacheDirector) {
        Gson gson = new Gson();
        boolean isAdmin = !MiddlewareUtils.isServicesWar();
        List<AppHealthCheckBean> appHealthCheckBeanList = getAppHealthCheckBeanList(tenantBean, isAdmin, false, cacheDirector);
        Map<String,String> healthcheckMap=new HashMap<>();
        buildAndGetOverAllHealthCheckStatus(healthcheckMap,appHealthCheckBeanList);
        return gson.toJson(healthcheckMap);
    }

    /**
     * Looks up the environment's AppHealthCheck on every call. Each message/status pair is logged
     * only when debug is on, and the list is returned unchanged.
     */
    public List<AppHealthCheckBean> getAppHealthCheckBeanList(TenantBean<AppCache> tenantBean, boolean isAdmin, boolean ignoreQueueFlag, CacheDirector cacheDirector ) {

        final AppHealthCheck healthCheck = EnvironmentFactory.getEnvironment().getAppHealthCheck();
        final List<AppHealthCheckBean> messageList = healthCheck.getAppHealthCheckBeanList(isAdmin, ignoreQueueFlag, tenantBean, cacheDirector);
        if (LOGGER.isDebugEnabled()) {
            for (AppHealthCheckBean bean : messageList) {
                LOGGER.debug("Message {} = {}", bean.getHealthMessage(), bean.getHealthStatus());
            }
        }
        return messageList;
    }

    /**
     * adminHealthCheck fills the map argument in place, so callers read the map after this call
     * returns.
     */
    public boolean buildAndGetOverAllHealthCheckStatus(Map<String,String> healthcheckMap,List<AppHealthCheckBean> appHealthCheckBeanList) {
        final AppHealthCheck healthCheck = EnvironmentFactory.getEnvironment().getAppHealthCheck();
        return healthCheck.adminHealthCheck(healthcheckMap,appHealthCheckBeanList);
    }

}
