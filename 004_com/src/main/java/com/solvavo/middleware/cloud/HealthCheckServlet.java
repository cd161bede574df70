/*
 * Serves a JSON health report for the application and caches the generated text in a static map
 * that all requests share. GET is routed to POST. POST reuses the cached report unless it is stale
 * or force=true is passed. When it rebuilds, it runs the checks through HealthCheckUtils, adds the
 * app id and build versions, serializes with Gson, and stores both the JSON and the time it was
 * built. Requests with ignorequeue=true read and write their own pair of cache entries.
 */
package com.solvavo.middleware.cloud;

import com.google.gson.Gson;
import com.wellato.mobilefabric.cache.director.CacheDirector;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.environment.EnvironmentProperties;
import com.solvavo.middleware.healthcheck.AppHealthCheckBean;
import com.solvavo.middleware.healthcheck.HealthCheckUtils;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.utilities.BuildProperties;
import com.solvavo.middleware.utilities.TenantUtilities;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.math.NumberUtils;

public class HealthCheckServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(HealthCheckServlet.class);
    private static final String HEALTH_CHECK_DETAIL = "healthDetail";
    private static final String APP_HEALTH_CHECK = "applicationHealthCheck";
    /**
     * Thread-safe map; concurrent requests may read and write it at once.
     */
    private static final Map<String, Object> HC_CACHE = new ConcurrentHashMap<>();
    /**
     * 300000 ms is five minutes; this window applies only when no tenant is found for the request.
     */
    private static final String DEFAULT_CACHE_TIMEOUT_IN_MILLS = Long.toString(300000L);

    protected static final String MID_LIB_VESION 	= "MiddlewareLibVersion";
    protected static final String THR_LIB_VESION 	= "ThirdPartyLibVersion";
    protected static final String THIN_LIB_VESION 	= "MobileWebLibVersion";
    protected static final String MID_BUILD_VESION 	= "Build";

    /**
     * Has the same text as KEY_MID_LIB_VESION, so the library version and the build fallback both
     * appear under one JSON key.
     */
    protected static final String KEY_MID_BUILD_VESION 	= "Middleware Version";
    protected static final String KEY_THIN_LIB_VERSION 	= "ThinClient Version";
    protected static final String KEY_THR_LIB_VESION 	= "Third Party Jars Version";
    protected static final String KEY_MID_LIB_VESION 	= "Middleware Version";

    private ServletContext servletContext;

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        // Kept so that doPost can look up the "cacheDirector" attribute on each request.
        servletContext = config.getServletContext();
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Any throwable is logged and swallowed, so the container never sees it; the response then
        // holds whatever doPost had already set.
        try {
            doPost(request, response);
        } catch (Throwable t) {
            LOGGER.E().errorLog(Logger.T, "caught throwable at top level", t);
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        Map<String, String> healthcheckMap = new HashMap<>();
        String json = null;
        try {
            final TenantBean<AppCache> tenantBean = TenantUtilities.getTenantBeanFromRequest(request);
            // "ignorequeue=true" leaves the queue check out, so each value keeps its own cached result.
            final String cacheKey = "true".equalsIgnoreCase(request.getParameter("ignorequeue")) ? "_ignorequeue" : "";

            // True when the stored timestamp is older than the cache window; force=true below
            // overrides it, but nothing can force a cached hit.
            boolean forceFlag = isHealthCheckCacheUpdate(tenantBean, cacheKey);

            LOGGER.D().debugLog(Logger.T, "health check update flag {}", forceFlag);
            if("true".equalsIgnoreCase(request.getParameter("force"))) {
                forceFlag = true;
            }

            boolean ignoreQueueFlag = false;
            if("true".equalsIgnoreCase(request.getParameter("ignorequeue"))) {
                ignoreQueueFlag = true;
            }

            // A fresh window can still miss, for example on the first request or after an earlier
            // failure, and a miss leaves json null, which triggers a rebuild.
            if (!forceFlag) {
                json = (String) HC_CACHE.get("healthcheck_app_cache" + cacheKey);
            }
            boolean fromCache = json != null;
            if (json == null) {
                // A cache miss above runs the checks as well, so json is set here.
                HC_CACHE.remove("healthcheck_app_cache" + cacheKey);
                final HealthCheckUtils healthCheckUtils = new HealthCheckUtils();
                LOGGER.D().debugLog(Logger.T, "Post Method executing");

                final CacheDirector cacheDirector = (CacheDirector) servletContext.getAttribute("cacheDirector");
                // A missing cache director is only logged; the checks still run with null.
                if(cacheDirector == null){
                    LOGGER.E().errorLog(Logger.T, "Cache director retrieved from the servlet context is null");
                }
                List<AppHealthCheckBean> appHealthCheckBeanList = healthCheckUtils
                        .getAppHealthCheckBeanList(tenantBean, false, ignoreQueueFlag, cacheDirector);
                Gson gson = new Gson();
                Map<String, Object> model = new LinkedHashMap<>();
                String appId = getServletContext().getInitParameter("appID");
                // Fills healthcheckMap with the per-check details and returns the overall pass or
                // fail.
                boolean status = healthCheckUtils.buildAndGetOverAllHealthCheckStatus(healthcheckMap, appHealthCheckBeanList);
                // Put after the checks, so it replaces any "appID" entry that the utilities wrote.
                healthcheckMap.put("appID", appId);
                model.put(HEALTH_CHECK_DETAIL, healthcheckMap);
                String result = "FAILED";
                if (status) {
                    result = "PASSED";
                    model.put(APP_HEALTH_CHECK, result);
                } else {
                    model.put(APP_HEALTH_CHECK, result);
                }

                // getSession() creates an HTTP session if the caller has none.
                Map<String, String> versionMap = getVersionProperties(request.getSession().getServletContext());
                model.put("version", versionMap);
                json = gson.toJson(model);
                HC_CACHE.put("healthcheck_app_cache" + cacheKey, json);
                // This timestamp is the base that isHealthCheckCacheUpdate measures the next
                // request against.
                HC_CACHE.put("healthcheck_lastupdate_time" + cacheKey, System.currentTimeMillis());
            }

            LOGGER.D().debugLog(Logger.T, "Health check from cache: {}, data: {}", fromCache, json);
            response.setContentType("application/json");
            response.getWriter().write(json);
            response.setStatus(HttpServletResponse.SC_OK);
        } catch (Exception e) {
            LOGGER.E().errorLog(Logger.T, "Error while forming JSON for health check ", e);
            // Nothing is cached on failure and no body is written, so the next request rebuilds.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
    /**
     * Prefers MiddlewareLibVersion and falls back to Build only when it is absent; the third-party
     * and mobile web versions are always added, with null values if the properties are missing.
     */
    public Map<String, String> getVersionProperties(ServletContext servletCtx) {
        LOGGER.D().debugLog(Logger.T, "Finding the version properties");

        final Map<String, String> versionMap = new HashMap<String, String>();
        final Properties props = BuildProperties.getInstance(servletCtx).getBuildProperties();

        if (props.getProperty(MID_LIB_VESION) != null) {
            versionMap.put(KEY_MID_LIB_VESION, props.getProperty(MID_LIB_VESION));
        } else {
            versionMap.put(KEY_MID_BUILD_VESION, props.getProperty(MID_BUILD_VESION));
        }

        versionMap.put(KEY_THR_LIB_VESION, props.getProperty(THR_LIB_VESION));
        versionMap.put(KEY_THIN_LIB_VERSION, props.getProperty(THIN_LIB_VESION));

        return versionMap;
    }

    /**
     * Example: with a duration of 300000 and a report stored 100000 ms ago, the method returns
     * false and the cached JSON is served. With no stored timestamp, lastUpdateTime is 0, the
     * difference is the whole current epoch time, and the method returns true.
     */
    private boolean isHealthCheckCacheUpdate(final TenantBean<AppCache> tenantBean, final String cacheKey) {
        final String cacheDuration = tenantBean != null ?
                tenantBean.getEnvProperty(EnvironmentProperties.HEALTH_CHECK_CACHE_DURATION.name()) :
                DEFAULT_CACHE_TIMEOUT_IN_MILLS;
        // NumberUtils.toLong gives 0 for a missing or non-numeric tenant property, which makes
        // every request rebuild the report.
        final long lcacheDuration = NumberUtils.toLong(cacheDuration);
        final long lastUpdateTime = HC_CACHE.get("healthcheck_lastupdate_time" + cacheKey) != null ?
                (Long) HC_CACHE.get("healthcheck_lastupdate_time" + cacheKey) : 0;
        final long currentTime = System.currentTimeMillis();

        LOGGER.D().debugLog(Logger.T, "Last updated time stamp difference {}", currentTime - lastUpdateTime);

        return currentTime - lastUpdateTime >= lcacheDuration;
    }
}
