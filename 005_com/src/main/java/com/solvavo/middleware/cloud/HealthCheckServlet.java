/*
 * Serves an application health report as JSON for GET and POST. It caches the rendered JSON in the
 * app cache and rebuilds it only when the configured refresh interval has passed or the request
 * sets force=true. A rebuild gets the bean list from the environment's health check, lets
 * adminHealthCheck decide PASSED or FAILED, adds the appID init parameter and version data read
 * from META-INF/MANIFEST.MF, then caches the JSON with a timestamp that ishealthCheckCacheUpdate
 * checks on later calls.
 */
package com.solvavo.middleware.cloud;

import com.google.gson.Gson;
import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.healthcheck.AppHealthCheck;
import com.solvavo.middleware.healthcheck.AppHealthCheckBean;
import com.solvavo.middleware.registry.impl.KonyAppCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class HealthCheckServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;

  private static final Logger logger = Logger.getLogger(HealthCheckServlet.class);
  private static boolean isDebug = logger.isDebugEnabled();
  /**
   * Static and public, so it is shared by every request and replaced on each rebuild.
   */
  public static List<AppHealthCheckBean> messageList = new ArrayList<AppHealthCheckBean>();

  private static final String healthCheckDetail = "healthDetail";
  private static final String appHealthCheck = "applicationHealthCheck";
  /**
   * Milliseconds, since it is compared with differences of System.currentTimeMillis(); 500000 is
   * 500 seconds.
   */
  private static final long DEFAULT_CACHE_TIMEOUT = 500000L;
  private KonyAppCache appCache = KonyAppCache.getInstance();

  protected void doGet(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    try {
      // Any Throwable escaping doPost is logged here and not rethrown.
      doPost(request, response);
    } catch (Throwable t) {
      logger.error("caught throwable at top level", t);
    }
  }

  protected void doPost(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {

    Map<String, String> healthcheckMap = new HashMap<String, String>();
    String forceParam = request.getParameter("force");
    boolean forceFlag = false;
    String json = null;
    try {
      forceFlag = ishealthCheckCacheUpdate();
      if (isDebug)
        logger.debug("health check update flag " + forceFlag);
      // A force value of "true" in any letter case rebuilds even when the interval has not yet
      // passed.
      if (StringUtils.isNotBlank(forceParam) && "true".equalsIgnoreCase(forceParam)) {
        forceFlag = true;
      }
      if (forceFlag) {
        // The timestamp is written only after a full rebuild, so a rebuild that throws leaves the
        // old timestamp in place.
        appCache.remove("healthcheck_app_cache");
        if (isDebug)
          logger.debug("Post Method executing ");
        AppHealthCheck healthCheck = EnvironmentFactory.getEnvironment().getAppHealthCheck();
        this.messageList = healthCheck.getAppHealthCheckBeanList(false);

        if (isDebug) {
          for (AppHealthCheckBean bean : messageList) {
            logger.debug("Message " + bean.getHealthMessage() + " = " + bean.getHealthStatus());
          }
        }
        response.setContentType("application/json");
        Gson gson = new Gson();
        Map<String, Object> model = new LinkedHashMap<String, Object>();
        String appId = this.getServletContext().getInitParameter("appID");
        boolean status = healthCheck.adminHealthCheck(healthcheckMap, messageList);

        // Added after adminHealthCheck returns, so this appID replaces any appID entry the call
        // put in the map.
        healthcheckMap.put("appID", appId);

        model.put(healthCheckDetail, healthcheckMap);
        if (status) {
          model.put(appHealthCheck, "PASSED");
        } else {
          model.put(appHealthCheck, "FAILED");
        }
        // getSession() creates a session if the request has none.
        StringBuilder sb = new StringBuilder(
            request.getSession().getServletContext().getRealPath("/META-INF"));
        sb.append("/MANIFEST.MF");
        Map<String, String> versionMap = EnvironmentFactory.getEnvironment().getAppHealthCheck()
            .getVersionProperties(sb.toString());
        model.put("version", versionMap);

        json = gson.toJson(model);

        if (isDebug) {
          logger.debug("Response JSON string " + json.toString());
        }

        // The JSON and its time are stored together; the time is what the next
        // ishealthCheckCacheUpdate measures against.
        appCache.put("healthcheck_app_cache", json.toString());
        appCache.put("healthcheck_lastupdate_time", System.currentTimeMillis());

      } else {
        json = (String) appCache.get("healthcheck_app_cache");
        logger.debug("healthcheck returned from cache " + json);
      }
      response.getWriter().write(json);

      response.setStatus(HttpServletResponse.SC_OK);
    } catch (Exception e) {
      logger.error("Error while forming JSON for health check ", e);
      // Output may already have been written before the exception.
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
  }

  /**
   * Returns true when a rebuild is due; the interval comes from configuration, falling back to
   * DEFAULT_CACHE_TIMEOUT when blank.
   */
  private boolean ishealthCheckCacheUpdate() {

    String cacheDuration = EnvironmentFactory
        .getConfigPropValue(Environment.ENV_COFIG_PROPS.HEALTH_CHECK_CACHE_DURATION.name());
    long lcacheDuration = DEFAULT_CACHE_TIMEOUT;
    try {
      lcacheDuration =
          StringUtils.isNotBlank(cacheDuration) ? Long.parseLong(cacheDuration)
              : DEFAULT_CACHE_TIMEOUT;
      logger.debug("Health check refresh duration " + lcacheDuration);
    } catch (NumberFormatException ex) {
      // On an unparseable value such as "abc", lcacheDuration keeps the default of 500000.
      logger.error("Please check the 'healthCheck.cache.duration' value in environment varibales",
          ex);
    }

    // With no stored timestamp the last update counts as 0, so the first request rebuilds.
    long lastUpdateTime =
        appCache.get("healthcheck_lastupdate_time") != null ? (long) appCache
            .get("healthcheck_lastupdate_time") : 0L;
    long currentTime = System.currentTimeMillis();
    if (isDebug)
      logger.debug("Last updated time stamp difference " + (currentTime - lastUpdateTime));
    // For example, with the last update at 1000000 and now at 1400000, the difference is 400000,
    // which is below 500000, so the cached JSON is returned.
    return (currentTime - lastUpdateTime) >= lcacheDuration;
  }

}
