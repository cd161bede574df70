/*
 * Defines the health-check contract: the status strings that checks report, retrieval of per-check
 * results, their aggregation into one admin verdict, per-app JSON probes, and a per-service
 * storage schema report.
 */
package com.solvavo.middleware.healthcheck;

import com.solvavo.middleware.tenant.TenantBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public interface AppHealthCheck {


    /**
     * A status may also be a longer text starting with "FAILED" rather than exactly this constant.
     */
    public static final String ERROR = "FAILED";

    public static final String SUCCESS = "PASSED";

    public static final String DISABLED = "DISABLED";

    public static final String NOT_SUPPORTED = "NOT SUPPORTED";


    List<AppHealthCheckBean> getAppHealthCheckBeanList(boolean isAdmin, boolean ignoreQueue, TenantBean tenantBean);

    boolean adminHealthCheck(Map<String, String> healthcheck, List<AppHealthCheckBean> messageList);


    List<JSONObject> getAppHealthCheckJSON(boolean force, String baseURL, TenantBean tenantBean) throws JSONException;

	ArrayList<Map<String, Object>> getAllServicesSAASHealthCheck(TenantBean tenantBean) throws Exception;


}
