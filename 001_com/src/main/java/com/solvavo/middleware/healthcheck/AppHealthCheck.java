package com.solvavo.middleware.healthcheck;

import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.tenant.TenantBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Status strings for AppHealthCheckBean; adminHealthCheck compares them exactly, so statuses with
 * appended detail count as failures.
 */
public interface AppHealthCheck {

    /**
     * ERROR is "FAILED", and implementations often append detail text to it, so compare with
     * equals only against the bare constants.
     */
    String ERROR = "FAILED";
    String SUCCESS = "PASSED";
    String DISABLED = "DISABLED";
    String NOT_SUPPORTED = "NOT SUPPORTED";

    /**
     * To get the app health check details.
     *
     * @param isAdmin
     * @param ignoreQueue
     * @param tenantBean
     * @return
     */
    List<AppHealthCheckBean> getAppHealthCheckBeanList(boolean isAdmin, boolean ignoreQueue,
            TenantBean<AppCache> tenantBean);

    /**
     * To get the app health check status.
     *
     * @param healthcheck
     * @param messageList
     * @return
     */
    boolean adminHealthCheck(Map<String, String> healthcheck, List<AppHealthCheckBean> messageList);

    /**
     * To get the JSON String for all apps in MF
     *
     * @param force
     * @param baseURL
     * @param tenantBean
     * @return
     * @throws JSONException
     */
    List<JSONObject> getAppHealthCheckJSON(boolean force, String baseURL, TenantBean<AppCache> tenantBean)
            throws JSONException;

    /**
     * To get SAAS health check status
     *
     * @param tenantBean
     * @return
     */
    ArrayList<Map<String,Object>> getAllServicesSAASHealthCheck(TenantBean<AppCache> tenantBean) throws Exception;

}
