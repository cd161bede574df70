/*
 * Declares the contract for an environment-specific health check: one method gathers per-check
 * status beans, one folds them into a map and a boolean, and two build JSON or map reports for
 * apps and services.
 */
package com.solvavo.middleware.healthcheck;

import com.wellato.mobilefabric.cache.director.CacheDirector;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.tenant.TenantBean;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public interface AppHealthCheck {

    /**
     * Status strings stored in each check bean; some checks append a reason after ERROR, such as "
     * : Connection failed.".
     */
    String ERROR = "FAILED";
    String SUCCESS = "PASSED";
    String DISABLED = "DISABLED";
    String NOT_SUPPORTED = "NOT SUPPORTED";

    List<AppHealthCheckBean> getAppHealthCheckBeanList(boolean isAdmin, boolean ignoreQueue, TenantBean<AppCache> tenantBean, CacheDirector cacheDirector);

    boolean adminHealthCheck(Map<String,String> healthCheckMap,List<AppHealthCheckBean> appHealthCheckBeanList);

    List<JSONObject> getAppHealthCheckJSON(boolean isRetry, String buildNumber, TenantBean<AppCache> appCacheBean)
            throws JSONException;

    List<Map<String, Object>> getAllServicesSAASHealthCheck(TenantBean<AppCache> appCacheBean) throws Exception;

}
