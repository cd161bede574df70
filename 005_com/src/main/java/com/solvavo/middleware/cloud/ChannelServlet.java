/*
 * Serves a fixed payload set at deploy time. init reads the cloud-channels init parameter into
 * buildPlatforms, and each POST returns that string as JSON with caching disabled. GET only
 * replies with a plain-text notice. The value is read once, so every POST returns the same body
 * until the servlet is initialised again.
 */
package com.solvavo.middleware.cloud;

import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ChannelServlet extends HttpServlet {

  private static final Logger logger = Logger.getLogger(ChannelServlet.class);
  private static final boolean isDebug = logger.isDebugEnabled();
  private static final long serialVersionUID = 1L;
  /**
   * Holds the init parameter value, which is null when the parameter is absent; the blank checks
   * in doPost treat null and empty the same way.
   */
  private String buildPlatforms = "";
  private static final String CLOUD_CHANNELS = "cloud-channels";


  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    buildPlatforms = config.getInitParameter(CLOUD_CHANNELS);
  }

  protected void doGet(HttpServletRequest request, HttpServletResponse response) {
    try {
      PrintWriter pw = response.getWriter();
      pw.write("Channel HTTP GET is not supported.");
      pw.flush();
    } catch (Throwable t) {
      logger.error("caught throwable at top level", t);
    }
  }

  protected void doPost(HttpServletRequest request, HttpServletResponse response) {
    try {
      if (isDebug) {
        logger.debug("*********************Channel servlet called **********************************");
      }
      PrintWriter pw = null;
      int contentLength = 0;
      // A blank or missing value leaves the length at 0, so the reply is an empty 200 response
      // with JSON headers and no body.
      if (StringUtils.isNotBlank(buildPlatforms)) {
        contentLength = buildPlatforms.length();
      }
      // Status and headers are set before getWriter is called, because they must be in place
      // before any body is written.
      response.setStatus(HttpServletResponse.SC_OK);
      response.setContentLength(contentLength);
      response.setHeader("Content-Length", contentLength + "");
      response.setContentType("application/json");
      response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
      response.setHeader("Pragma", "no-cache");
      logger.debug("Build platforms Out put *********************** " + buildPlatforms);
      // The body is written only when the value is non-blank, which matches the zero
      // Content-Length set above for the blank case.
      if (StringUtils.isNotBlank(buildPlatforms)) {
        pw = response.getWriter();
        pw.write(buildPlatforms);
        pw.flush();
      }
    } catch (Throwable t) {
      logger.error("Exception while getting build platforms info", t);
    }
  }

}
