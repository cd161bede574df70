/*
 * Serves an application health check as JSON for GET and POST. A request first checks whether the
 * cached result for its "ignorequeue" variant has expired, or whether "force=true" was sent. If
 * so, it runs the environment's health check and builds a model holding the detail map, a PASSED
 * or FAILED verdict and build version numbers. That JSON and a timestamp are stored in the static
 * cache; otherwise the cached JSON is returned as it stands. Any exception is logged and answered
 * with status 500.
 */
package com.solvavo.middleware.cloud;

import com.google.gson.Gson;
import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.healthcheck.AppHealthCheck;
import com.solvavo.middleware.healthcheck.AppHealthCheckBean;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.utilities.BuildProperties;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

public class HealthCheckServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = Logger.getLogger(HealthCheckServlet.class);

    private static final String healthCheckDetail = "healthDetail";
    
    private static final String appHealthCheck = "applicationHealthCheck";

    /**
     * Used only when the configured duration cannot be parsed as a long. It is compared with a
     * difference of System.currentTimeMillis values, so it is in milliseconds.
     */
    private static final long DEFAULT_CACHE_TIMEOUT = 500000;

    /**
     * Shared by all requests and tenants on a thread-safe map.
     */
    private static final Map<String, Object> hcCache = new ConcurrentHashMap<String, Object>(); 

    
    /**
     * Property names read from the build properties; the KEY_ constants below are the labels used
     * in the JSON "version" object.
     */
    protected static final String MID_LIB_VESION = "MiddlewareLibVersion";
    protected static final String THR_LIB_VESION = "ThirdPartyLibVersion";
    protected static final String THIN_LIB_VESION = "MobileWebLibVersion";
    protected static final String MID_BUILD_VESION = "Build";
    

    /**
     * This label and KEY_MID_LIB_VESION are the same string, so the version map holds one
     * "Middleware Version" entry whichever property supplied it.
     */
    protected static final String KEY_MID_BUILD_VESION = "Middleware Version";
    protected static final String KEY_THIN_LIB_VERSION = "ThinClient Version";
    protected static final String KEY_THR_LIB_VESION = "Third Party Jars Version";
    protected static final String KEY_MID_LIB_VESION = "Middleware Version";


    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException,
    IOException {

        try {
            // GET does the same work as POST; any Throwable that escapes doPost's own catch is
            // logged here and not rethrown to the container.
            doPost(request, response);
        } catch (Throwable t) {
            LOGGER.error("caught throwable at top level", t);
        }

    }

    protected void doPost(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {

        Map<String, String> healthcheckMap = new HashMap<String, String>();
        String json = null;

        try {

            // May be null; it is passed on to the health check and decides the cache duration
            // below.
            final TenantBean tenantBean = (TenantBean) request.getAttribute("tenantBean");
            // "ignorequeue=true" leaves the queue check out, so each value keeps its own cached result.
            final String cacheKey = "true".equalsIgnoreCase(request.getParameter("ignorequeue")) ? "_ignorequeue" : "";

            // Expiry is checked before the force parameter, so "force=true" only turns a cache hit
            // into a recomputation and never the reverse.
            boolean forceFlag = ishealthCheckCacheUpdate(tenantBean, cacheKey);
            LOGGER.debug("health check update flag " + forceFlag);

            if ("true".equalsIgnoreCase(request.getParameter("force"))) {
                forceFlag = true;
            }
            boolean ignoreQueueFlag = false;
            if ("true".equalsIgnoreCase(request.getParameter("ignorequeue"))) {
                ignoreQueueFlag = true;
            }

            if (forceFlag) {

                // If a step below throws, this entry stays removed while the old timestamp
                // remains, so until that timestamp expires requests reach the null cache path and
                // get 500.
                hcCache.remove("healthcheck_app_cache" + cacheKey);

                LOGGER.debug("Post Method executing ");

                final AppHealthCheck healthCheck = EnvironmentFactory.getEnvironment().getAppHealthCheck();
                final List<AppHealthCheckBean> messageList = healthCheck.getAppHealthCheckBeanList(false, ignoreQueueFlag, tenantBean);

                if (LOGGER.isDebugEnabled()) {
                    for (AppHealthCheckBean bean : messageList) {
                        LOGGER.debug("Message " + bean.getHealthMessage() + " = " + bean.getHealthStatus());
                    }
                }


                final Gson gson = new Gson();
                // A LinkedHashMap keeps the JSON keys in insertion order: healthDetail,
                // applicationHealthCheck, version.
                final Map<String, Object> model = new LinkedHashMap<String, Object>();

                final String appId = this.getServletContext().getInitParameter("appID");
                // adminHealthCheck fills healthcheckMap from the message list and returns the
                // overall verdict. "appID" is put afterwards, so it replaces any "appID" entry the
                // check wrote.
                final boolean status = healthCheck.adminHealthCheck(healthcheckMap, messageList);
                healthcheckMap.put("appID", appId);
                model.put(healthCheckDetail, healthcheckMap);

                if(status){
                    model.put(appHealthCheck, "PASSED");
                } else {
                    model.put(appHealthCheck, "FAILED");
                }

                // request.getSession() creates a session when none exists.
                final Map<String, String> versionMap = this.getVersionProperties(request.getSession().getServletContext());
                model.put("version", versionMap);

                json = gson.toJson(model);
                LOGGER.debug("Response JSON string " + json);

                // The JSON and timestamp are two separate puts, so concurrent requests that both
                // see an expired entry may each run the check; the last writer wins.
                hcCache.put("healthcheck_app_cache" + cacheKey, json);
                hcCache.put("healthcheck_lastupdate_time" + cacheKey, System.currentTimeMillis());

            } else {

                // Cache hits return the stored JSON of this "ignorequeue" value. If the cache is
                // empty, json is null and write(null) fails into the catch below.
                json = (String) hcCache.get("healthcheck_app_cache" + cacheKey);
                LOGGER.debug("healthcheck returned from cache " + json);
            }

            response.setContentType("application/json");
            response.getWriter().write(json);
            response.setStatus(HttpServletResponse.SC_OK);

        } catch (Exception e) {
            LOGGER.error("Error while forming JSON for health check ", e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }

    }

    /**
     * Finds the middleware library version and third party libraries version from the properties file which is dynamically
     * generated
     *
     * @param servletContext
     * @return Map
     */
    public Map<String, String> getVersionProperties(final ServletContext servletContext) {

        LOGGER.debug("Finding the version properties");
        final Map<String, String> versionMap = new HashMap<String, String>();

        final Properties props = BuildProperties.getInstance(servletContext).getBuildProperties();

        // Uses MiddlewareLibVersion when present and falls back to Build otherwise; a missing
        // third-party or thin-client property is stored as null.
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
     * Method deciding whether Healthcheck must be executed or not. Healthcheck will be executed according to the time
     * period defined in env
     *
     * @param tenantBean
     *
     * @return true if the cached health check result has expired
     */
    private boolean ishealthCheckCacheUpdate(final TenantBean tenantBean, final String cacheKey) {

        // Without a tenant the duration is "2000", that is two seconds. A tenant value that is
        // missing or not a number falls back to DEFAULT_CACHE_TIMEOUT.
        final String cacheDuration = tenantBean != null ? tenantBean.getEnvProperty(Environment.ENV_COFIG_PROPS.HEALTH_CHECK_CACHE_DURATION.name())
                : "2000";
                final long lcacheDuration = NumberUtils.toLong(cacheDuration, DEFAULT_CACHE_TIMEOUT);

                // With no stored timestamp the last update counts as 0, so the difference is the
                // whole current epoch time and the first request always recomputes.
                final long lastUpdateTime = hcCache.get("healthcheck_lastupdate_time" + cacheKey) != null ? (Long) hcCache
                        .get("healthcheck_lastupdate_time" + cacheKey) : 0;

                        final long currentTime = System.currentTimeMillis();

                        LOGGER.debug("Last updated time stamp difference " + (currentTime - lastUpdateTime));

                        // For example, with a duration of 60000 and a last update at T, a request
                        // at T+59999 reuses the cache while one at T+60000 recomputes. A clock
                        // that moved backwards gives a negative difference and keeps the cache.
                        return (currentTime - lastUpdateTime) >= lcacheDuration;

    }
}
