package com.solvavo.middleware.cloud;

import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.Logger;

public class KonyRelayService extends HttpServlet {

  private static final long serialVersionUID = 1L;
  private static final Logger logger = Logger.getLogger(KonyRelayService.class);
  private static boolean isDebug = logger.isDebugEnabled();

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
    if (isDebug)
      logger.debug("Post Method executing ");

    List<String> privateIpsList = CloudUtils.getPrivateIps();
    if (isDebug)
      logger.debug("privateIpsList :: " + privateIpsList);
    String appID = request.getParameter("appID");
    // A context value other than "services" means the app runs under its own context, and that
    // value then replaces the appID request parameter.
    String contextPath = MiddlewareValidationListener.getContextpathORappId();
    if (!"services".equals(MiddlewareValidationListener.getContextpathORappId())) {
      appID = MiddlewareValidationListener.getContextpathORappId();
    }
    String message = request.getParameter("message");
    String domainName;
    // The host name the client used for this request, forwarded unchanged to every target node.
    domainName = request.getServerName();

    if (isDebug) {
      logger.debug("Notification Message " + message);
      logger.debug("context path" + contextPath);
      logger.debug("appID " + appID);
    }

    String configUpdateUrl = null;
    // With an empty list the loop does nothing, and the response keeps the container's default
    // status with no body.
    for (String ipAddress : privateIpsList) {
      configUpdateUrl =
          new StringBuilder().append("http://").append(ipAddress).append("/").append(contextPath)
              .append("/").append("konyConfigServices").toString();
      OutputStream os = null;
      try {
        if (isDebug)
          logger.debug("config update Url formed " + configUpdateUrl);
        URL url = new URL(configUpdateUrl);
        String updateUrl = url.toString();

        if (StringUtils.isNotBlank(updateUrl)) {
          HttpURLConnection conn = (HttpURLConnection) url.openConnection();
          conn.setRequestMethod("POST");
          conn.setDoInput(true);
          conn.setDoOutput(true);

          List<NameValuePair> params = new ArrayList<NameValuePair>();

          params.add(new BasicNameValuePair("message", message));
          params.add(new BasicNameValuePair("domainName", domainName));

          // A blank appID is left out, so the receiving node sees no appID; for
          // configUpdate.services that means it reloads all applications.
          if (StringUtils.isNotBlank(appID)) {
            params.add(new BasicNameValuePair("appID", appID));
          }
          // The parameters travel in the request body, not in the URL, so getOutputStream is used
          // before the response code is read.
          os = conn.getOutputStream();
          if (os != null) {
            setPostParams(os, params);
          }
          /* Set config update post Response code */
          response.setStatus(conn.getResponseCode());
          if (isDebug)
            logger.debug("Post method Response code " + conn.getResponseCode() + " of url : " + url);

          conn.disconnect();
        }
      } catch (Throwable ex) {
        logger.error("Exception in RelayService ", ex);
      } finally {
        // Closes the output stream on every path, including after an exception.
        MiddlewareUtils.closeStreams(os);
      }
    }

  }

  /**
   * Writes the encoded form string through a UTF-8 writer and closes it, which also closes os.
   * Encoding and I/O errors are logged but not rethrown, so the caller still goes on to read the
   * response code.
   */
  private void setPostParams(OutputStream os, List<NameValuePair> params) {
    BufferedWriter writer;
    try {
      writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
      writer.write(getQuery(params));
      writer.flush();
      writer.close();
    } catch (UnsupportedEncodingException e) {
      logger.error("Exception occurred ", e);
    } catch (IOException e) {
      logger.error("IOExcpetion ", e);
    }

  }

  /**
   * Builds a form-encoded string: pairs are joined by &, and each name and value is URL-encoded as
   * UTF-8. For example, message "a b" and domainName "h" give "message=a+b&domainName=h".
   */
  private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException {
    StringBuilder result = new StringBuilder();
    boolean first = true;
    if (isDebug)
      logger.debug("getQuery Prams ::::::::::::::::::" + params);
    for (NameValuePair pair : params) {
      if (first) {
        first = false;
      } else {
        result.append("&");
      }
      if (StringUtils.isNotBlank(pair.getName()) && StringUtils.isNotBlank(pair.getValue())) {
        result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
        result.append("=");
        result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
      }
    }
    return result.toString();
  }
}
