/*
 * Serves a JSON health report over GET and POST, rebuilding it at most once per cache window and
 * otherwise replaying the last rendered text. Each request locks the shared static cache, resolves
 * the tenant, and checks the stored result's age against the tenant's configured duration, or a
 * five-minute default. A "force=true" parameter always rebuilds. A rebuild runs the
 * per-application checks through HealthCheckUtils, folds them into a PASSED or FAILED flag plus a
 * detail map, adds build version properties, and stores the Gson output with its timestamp under a
 * key that depends on "ignorequeue". The response is written after the lock is released.
 */
package com.solvavo.middleware.cloud;

import com.google.gson.Gson;
import com.wellato.mobilefabric.cache.director.CacheDirector;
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

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Servlet implementation class Health servlet
 * It gives the application health check, optionally including message Queues
 */
public class HealthCheckServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = LogManager.getLogger(HealthCheckServlet.class);
    private static final String HEALTH_CHECK_DETAIL = "healthDetail";
    private static final String APP_HEALTH_CHECK = "applicationHealthCheck";
    /**
     * Shared by all requests and tenants in the JVM; holds the last rendered JSON and the time it
     * was built, for each "ignorequeue" value. Access is guarded by synchronizing on this map.
     */
    private static final Map<String,Object> HC_CACHE = new HashMap<>();
    /**
     * Kept as a string so the default goes through the same NumberUtils parsing as a tenant's
     * configured value.
     */
    private static final String DEFAULT_CACHE_TIMEOUT_IN_MILLS = Long.toString(300000L);

    protected static final String MID_LIB_VESION = "MiddlewareLibVersion";
    protected static final String THR_LIB_VESION = "ThirdPartyLibVersion";
    protected static final String THIN_LIB_VESION = "MobileWebLibVersion";
    protected static final String MID_BUILD_VESION = "Build";
    /**
     * Holds the same text as KEY_MID_LIB_VESION, so the version map carries at most one
     * "Middleware Version" entry, whichever branch fills it.
     */
    protected static final String KEY_MID_BUILD_VESION = "Middleware Version";
    protected static final String KEY_THIN_LIB_VERSION = "ThinClient Version";
    protected static final String KEY_THR_LIB_VESION = "Third Party Jars Version";
    protected static final String KEY_MID_LIB_VESION = "Middleware Version";

    private ServletContext servletContext;

    /**
     * {@inheritDoc}
     * @see HttpServlet#init(ServletConfig)
     */
    @Override
    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);
        // Kept for the per-request lookup of the "cacheDirector" attribute in doPost.
        this.servletContext = config.getServletContext();
    }

    /**
     * {@inheritDoc}
     * @see HttpServlet#doGet(HttpServletRequest, HttpServletResponse)
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            // GET and POST give the same response; Throwable is caught here as well because doPost
            // handles only Exception.
            doPost(request, response);
        }catch(Throwable t) {
            LOGGER.error("caught throwable at top level", t);
        }
    }

    /**
     * {@inheritDoc}
     * @see HttpServlet#doPost(HttpServletRequest, HttpServletResponse)
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        Map<String,String> healthcheckMap = new HashMap<>();
        String json = null;
        try {
            synchronized (HC_CACHE) {
            TenantBean<AppCache> tenantBean = TenantUtilities.getTenantBeanFromRequest(request);
            // "ignorequeue=true" leaves the queue check out, so each value keeps its own cached result.
            String cacheKey = "true".equalsIgnoreCase(request.getParameter("ignorequeue")) ? "_ignorequeue" : "";
            // Runs under the HC_CACHE lock, so the expiry check and the rebuild or read that
            // follows see one consistent cache state.
            boolean forceFlag = isHealthCheckCacheUpdate(tenantBean, cacheKey);
            LOGGER.debug("health check update flag {}",forceFlag);

            // force flag is used for allowing hard refresh on health check.
            if("true".equalsIgnoreCase(request.getParameter("force"))){
                forceFlag = true;
            }

            boolean ignoreQueueFlag = false;
            // ignorequeue flag is used to exclude Message Queues from the Health check
            if("true".equalsIgnoreCase(request.getParameter("ignorequeue"))){
                ignoreQueueFlag = true;
            }

            if(forceFlag) {

                HC_CACHE.remove("healthcheck_app_cache" + cacheKey);
                HealthCheckUtils healthCheckUtils = new HealthCheckUtils();
                LOGGER.debug("Post Method executing");

                // A null director is only logged and is still passed to the health checks.
                CacheDirector cacheDirector = (CacheDirector) servletContext.getAttribute("cacheDirector");
                if (cacheDirector == null) {
                    LOGGER.error("Cache director retrieved from the servlet context is null");
                }

                List<AppHealthCheckBean> appHealthCheckBeanList = healthCheckUtils.getAppHealthCheckBeanList(tenantBean, false, ignoreQueueFlag, cacheDirector);

                Gson gson = new Gson();
                Map<String, Object> model = new LinkedHashMap<String, Object>();

                // Put after the overall status is built, so this value replaces any "appID" entry
                // that buildAndGetOverAllHealthCheckStatus put in the detail map.
                String appId = getServletContext().getInitParameter("appID");
                boolean status = healthCheckUtils.buildAndGetOverAllHealthCheckStatus(healthcheckMap,appHealthCheckBeanList);
                healthcheckMap.put("appID",appId);
                model.put(HEALTH_CHECK_DETAIL,healthcheckMap);
                if(status){
                    model.put(APP_HEALTH_CHECK,"PASSED");
                }
                else{
                    model.put(APP_HEALTH_CHECK,"FAILED");
                }

                // getSession() creates an HTTP session when the request has none, so a health call
                // can start a session.
                Map<String, String> versionMap =  getVersionProperties(request.getSession().getServletContext());
                model.put("version",versionMap);

                json = gson.toJson(model);
                // Add to cache if force update only
                HC_CACHE.put("healthcheck_app_cache" + cacheKey, json);
                // The timestamp is stored after the JSON, so a rebuild that throws before this
                // point leaves the old timestamp in place.
                HC_CACHE.put("healthcheck_lastupdate_time" + cacheKey, System.currentTimeMillis());
            }
            else{
                // Can be null when an earlier rebuild failed after the entry was removed;
                // write(null) then throws and the request fails with an error status.
                json = (String) HC_CACHE.get("healthcheck_app_cache" + cacheKey);
            }

            LOGGER.debug("Health check from cache: {}, data: {}",!forceFlag, json);
            }

            // Writing happens outside the synchronized block, so a slow client does not hold up
            // other health requests.
            response.setContentType("application/json");
            response.getWriter().write(json);

            response.setStatus(HttpServletResponse.SC_OK);

        } catch (Exception e) {
            LOGGER.error("Error while forming JSON for health check ",e);
            // Only Exception is caught here; errors are caught by doGet for GET requests.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }

    }

    public Map<String, String> getVersionProperties(ServletContext servletContext) {
        LOGGER.debug("Finding the version properties");
        Map<String, String> versionMap = new HashMap<String, String>();
        Properties props = BuildProperties.getInstance(servletContext).getBuildProperties();
        // Prefers the library version property and uses the "Build" property only when it is
        // absent; the other two entries are added even when their property is null.
        if(null != props.getProperty(MID_LIB_VESION)){
            versionMap.put(KEY_MID_LIB_VESION, props.getProperty(MID_LIB_VESION));
        }else{
            versionMap.put(KEY_MID_BUILD_VESION, props.getProperty(MID_BUILD_VESION));

        }
        versionMap.put(KEY_THR_LIB_VESION, props.getProperty(THR_LIB_VESION));
        versionMap.put(KEY_THIN_LIB_VERSION, props.getProperty(THIN_LIB_VESION));
        return versionMap;
    }

    private boolean isHealthCheckCacheUpdate(TenantBean<AppCache> tenantBean, String cacheKey) {

        // The duration comes from the tenant's environment when a tenant is resolved, otherwise
        // from the five-minute default.
        String cacheDuration =  tenantBean != null ?
                (tenantBean.getEnvProperty(EnvironmentProperties.HEALTH_CHECK_CACHE_DURATION.name())) :
                DEFAULT_CACHE_TIMEOUT_IN_MILLS;
        // NumberUtils.toLong returns 0 for a null or unparseable value, which makes every request
        // rebuild.
        long lcacheDuration = NumberUtils.toLong(cacheDuration);

        // A missing timestamp counts as 0, so the first request for a cache key always rebuilds.
        long lastUpdateTime = HC_CACHE.get("healthcheck_lastupdate_time" + cacheKey) != null ?
                (long) HC_CACHE.get("healthcheck_lastupdate_time" + cacheKey) : 0L;

        long currentTime = System.currentTimeMillis();
        LOGGER.debug("Last updated time stamp difference {}",(currentTime-lastUpdateTime));

        // Example: with a duration of 300000 and a last update 120000 ms ago, 120000 < 300000
        // gives false and the cached JSON is served; after 300000 ms or more it gives true.
        return (currentTime-lastUpdateTime) >= lcacheDuration;
    }
}
