/*
 * Receives configuration-change notifications as a POST message parameter and refreshes in-process
 * state to match. configUpdate.app.delete removes the appID entry from the app cache.
 * configUpdate.services rebuilds one application from the registry and replaces its cache entry,
 * or reloads every application when appID is blank. configUpdate.loglevel reloads logger levels
 * through S3LoggerUtils. A blank message gets 400, an unrecognised non-blank message still gets
 * 200, and any throwable gets 500. GET only writes a notice.
 */
package com.solvavo.middleware.cloud;

import com.solvavo.middleware.cache.IKonyCache;
import com.solvavo.middleware.factory.KonyAppFactory;
import com.solvavo.middleware.registry.IKonyAppRegistryRead;
import com.solvavo.middleware.registry.vo.Application;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class KonyConfigService extends HttpServlet {

  private static final long serialVersionUID = 1L;
  private static final Logger logger = Logger.getLogger(KonyConfigService.class);
  private static boolean isDebug = logger.isDebugEnabled();
  public static final String DEFAULT_CHARACTER_ENCODING = "utf-8";

  protected void doGet(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    try {
      PrintWriter pw = response.getWriter();
      pw.write("HTTP GET is not supported.");
      pw.flush();
    } catch (Throwable t) {
      logger.error("caught throwable at top level", t);
    }

  }

  protected void doPost(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    try {
      String message = request.getParameter("message");
      if (isDebug)
        logger.debug("Notification message received " + message);
      if (StringUtils.isNotBlank(message)) {
        String appId = request.getParameter("appID");
        IKonyCache cache = KonyAppFactory.getKonyCacheInstance();

        if ("configUpdate.app.delete".equals(message)) {
          MiddlewareUtils.logDebug(logger, "App delete notification update received");
          cache.remove(appId);
          MiddlewareUtils.logDebug(logger, "Deleted app from cache");
        } else if ("configUpdate.services".equals(message)) {
          if (isDebug)
            logger.debug("Service defination notification recieved.");
          IKonyAppRegistryRead registryRead = IKonyAppRegistryRead.InstanceManager.getInstance();
          if (StringUtils.isNotBlank(appId)) {
            // The application is built before the old entry is removed, so if the build throws,
            // the existing cached entry stays in place.
            Application application = registryRead.buildApplication(appId);
            cache.remove(appId);
            cache.put(appId, application);
          } else {
            registryRead.loadAllApplicationsToCache();
          }
          if (isDebug)
            logger.debug("Service defination reloaded from S3 bucket.");
        } else if ("configUpdate.loglevel".equals(message)) {
          if (isDebug)
            logger.debug("Log Level update notification recieved.");
          S3LoggerUtils.LoadLogLevelFromS3();
          if (isDebug)
            logger.debug("Logger levels reloaded from S3 bucket.");
        }
      } else {
        logger.error("Unsupported notification message received.");
        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      }

      // The response encoding copies the request's and falls back to utf-8 when the client
      // declared none. No body is written, so this only affects the headers.
      String characterEncoding = request.getCharacterEncoding();
      if (isDebug)
        logger.debug("Request character encoding :" + characterEncoding);
      if (characterEncoding == null) {
        characterEncoding = DEFAULT_CHARACTER_ENCODING;
      }
      if (isDebug)
        logger.debug("Setting the response encoding to :" + characterEncoding);
      response.setCharacterEncoding(characterEncoding);
      // Only non-blank messages are set to 200 here, which keeps the 400 already set for blank
      // ones.
      if (StringUtils.isNotBlank(message)) {
        response.setStatus(HttpServletResponse.SC_OK);
      }
    } catch (Throwable ex) {
      // Any failure in the handlers, including cache, registry or logger reload errors, is
      // reported as 500 without being logged.
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
  }
}
