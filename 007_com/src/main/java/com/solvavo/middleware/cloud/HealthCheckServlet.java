/*
 * Serves a cached JSON health report for the application over GET and POST. doPost uses the cache
 * age and a "force" parameter to decide between reusing the JSON stored in KonyAppCache and
 * running the environment's health checks again. A fresh run builds a report with per-check
 * details, an overall PASSED/FAILED verdict and build version numbers, then stores that JSON with
 * a timestamp. ishealthCheckCacheUpdate supplies the age test and getVersionProperties the version
 * block. Requests with and without "ignorequeue=true" keep separate cache entries.
 */
package com.solvavo.middleware.cloud;

import com.google.gson.Gson;
import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.healthcheck.AppHealthCheckBean;
import com.solvavo.middleware.registry.impl.KonyAppCache;
import com.solvavo.middleware.utilities.BuildProperties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

public class HealthCheckServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(HealthCheckServlet.class);
    /**
     * This field is static and is overwritten by each request that rebuilds the report, so it
     * holds only the latest run's results.
     */
    public static List<AppHealthCheckBean> messageList = new ArrayList<AppHealthCheckBean>();
    private static final String healthCheckDetail = "healthDetail";
    private static final String appHealthCheck = "applicationHealthCheck";
    /**
     * Value is in milliseconds and is used when the configured duration is absent or not a number,
     * so by default a report is reused until it is 500 seconds old.
     */
    private static final long DEFAULT_CACHE_TIMEOUT = 500000;

    private final KonyAppCache hcCache = KonyAppCache.getInstance();

    protected static final String MID_LIB_VESION = "MiddlewareLibVersion";
    protected static final String THR_LIB_VESION = "ThirdPartyLibVersion";
    protected static final String THIN_LIB_VESION = "MobileWebLibVersion";
    protected static final String MID_BUILD_VESION = "Build";

    protected static final String KEY_MID_BUILD_VESION = "Middleware Version";
    protected static final String KEY_THIN_LIB_VERSION = "ThinClient Version";
    protected static final String KEY_THR_LIB_VESION = "Third Party Jars Version";
    /**
     * Same key text as KEY_MID_BUILD_VESION; getVersionProperties writes only this one, so both
     * name a single map entry.
     */
    protected static final String KEY_MID_LIB_VESION = "Middleware Version";

    /**
     * GET is handled as POST, and any Throwable, including errors, is logged here and not rethrown
     * to the container.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            doPost(request, response);
        } catch (Throwable t) {
            LOGGER.error("caught throwable at top level", t);
        }
    }

    /**
     * Reuses the cached JSON unless it is at least the configured age or the request sets
     * force=true. Otherwise it runs the checks, builds the report and refreshes both cache entries
     * for this cacheKey.
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        Map<String, String> healthcheckMap = new HashMap<String, String>();
        String forceParam = request.getParameter("force");
        boolean forceFlag = false;
        String json = null;
        try {
            // "ignorequeue=true" leaves the queue check out, so each value keeps its own cached result.
            String cacheKey = "true".equalsIgnoreCase(request.getParameter("ignorequeue")) ? "_ignorequeue" : "";
            forceFlag = ishealthCheckCacheUpdate(cacheKey);
            LOGGER.debug("health check update flag " + forceFlag);
            // force=true, in any letter case, overrides a fresh cache; any other value leaves the
            // age decision unchanged.
            if (StringUtils.isNotBlank(forceParam) && "true".equalsIgnoreCase(forceParam)) {
                forceFlag = true;
            }

            boolean ignoreQueueFlag = false;
            String ignoreQueue = request.getParameter("ignorequeue");
            if (StringUtils.isNotBlank(ignoreQueue) && "true".equalsIgnoreCase(ignoreQueue)) {
                ignoreQueueFlag = true;
            }

            if (!forceFlag) {
                json = (String) hcCache.getItem("healthcheck_app_cache" + cacheKey);
            }
            if (json == null) {
                // If the rebuild below throws, this key is left with no cached JSON, so the next
                // request rebuilds again whatever the timestamp says.
                hcCache.remove("healthcheck_app_cache" + cacheKey);
                LOGGER.debug("Post Method executing ");
                com.solvavo.middleware.healthcheck.AppHealthCheck healthCheck = EnvironmentFactory.getEnvironment()
                    .getAppHealthCheck();
                messageList = healthCheck.getAppHealthCheckBeanList(false, ignoreQueueFlag);
                if (LOGGER.isDebugEnabled()) {
                    for (AppHealthCheckBean bean : messageList) {
                        LOGGER.debug("Message " + bean.getHealthMessage() + " = " + bean.getHealthStatus());
                    }
                }

                response.setContentType("application/json");
                Gson gson = new Gson();
                // LinkedHashMap keeps the JSON fields in the order healthDetail,
                // applicationHealthCheck, version.
                Map<String, Object> model = new LinkedHashMap<String, Object>();
                String appId = getServletContext().getInitParameter("appID");
                boolean status = healthCheck.adminHealthCheck(healthcheckMap, messageList);
                // Added after the check results, so it replaces any check result whose label is
                // "appID".
                healthcheckMap.put("appID", appId);
                model.put(healthCheckDetail, healthcheckMap);
                if (status) {
                    model.put(appHealthCheck, "PASSED");
                } else {
                    model.put(appHealthCheck, "FAILED");
                }
                // getSession creates a session when the request has none, only to reach the
                // servlet context here.
                Map<String, String> versionMap = getVersionProperties(request.getSession().getServletContext());
                model.put("version", versionMap);
                json = gson.toJson(model);
                LOGGER.debug("Response JSON string " + json);
                // The JSON and its timestamp share the same key suffix, so the age test in
                // ishealthCheckCacheUpdate measures this report.
                hcCache.putItem("healthcheck_app_cache" + cacheKey, json);
                hcCache.putItem("healthcheck_lastupdate_time" + cacheKey, System.currentTimeMillis());
            } else {
                // A cache miss above runs the checks instead, so json is set here.
                LOGGER.debug("healthcheck returned from cache " + json);
            }
            response.getWriter().write(json);
            response.setStatus(200);
        } catch (Exception e) {
            LOGGER.error("Error while forming JSON for health check ", e);
            // Any failure while running the checks, building the JSON or writing it ends in a 500
            // status.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Takes the middleware version from MiddlewareLibVersion and falls back to the Build property
     * when that is absent; the other two entries hold null if their properties are missing.
     */
    public Map<String, String> getVersionProperties(ServletContext servletContext) {
        LOGGER.debug("Finding the version properties");

        Map<String, String> versionMap = new HashMap<String, String>();
        Properties props = BuildProperties.getInstance(servletContext).getBuildProperties();

        if (props.getProperty(MID_LIB_VESION) != null) {
            versionMap.put(KEY_MID_LIB_VESION, props.getProperty(MID_LIB_VESION));
        } else {
            versionMap.put(KEY_MID_LIB_VESION, props.getProperty(MID_BUILD_VESION));
        }

        versionMap.put(KEY_THR_LIB_VESION, props.getProperty(THR_LIB_VESION));
        versionMap.put(KEY_THIN_LIB_VERSION, props.getProperty(THIN_LIB_VESION));

        return versionMap;
    }

    /**
     * Returns true when the cached report for this key is stale. With no stored timestamp the last
     * update counts as 0, so the first request always rebuilds. Example: a duration of 500000 and
     * a report stored 120000 ms ago gives 120000 >= 500000, which is false, so the cached report
     * is used.
     */
    private boolean ishealthCheckCacheUpdate(String cacheKey) {
        String cacheDuration = Environment.ENV_COFIG_PROPS.HEALTH_CHECK_CACHE_DURATION.getConfigValue();

        long lcacheDuration = NumberUtils.toLong(cacheDuration, DEFAULT_CACHE_TIMEOUT);
        long lastUpdateTime = (hcCache.getItem("healthcheck_lastupdate_time" + cacheKey) != null)
            ? ((Long) hcCache.getItem("healthcheck_lastupdate_time" + cacheKey)).longValue()
            : 0l;
        long currentTime = System.currentTimeMillis();
        LOGGER.debug("Last updated time stamp difference " + (currentTime - lastUpdateTime));

        return (currentTime - lastUpdateTime) >= lcacheDuration;
    }
}
