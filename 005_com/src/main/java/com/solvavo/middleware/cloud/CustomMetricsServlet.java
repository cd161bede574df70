/*
 * Takes a reporting payload posted as a JSON string in a request parameter, adds client details
 * from the request, and passes it to the environment's queue service. The added keys are rip, ua,
 * rid and sid. rip is the client IP, taking the first X-Forwarded-For entry over the socket
 * address. ua is the user agent and is added only when that header is present. rid is the request
 * id from a header, or a fresh UUID. sid is the cacheid cookie value, when one exists. If the
 * queue returns "Success", the reply is opstatus 0 with the request id and status 200; any other
 * result gives opstatus 1 and status 400. Requests without the parameter get no body, and parse or
 * queue failures are only logged.
 */
package com.solvavo.middleware.cloud;

import com.solvavo.middleware.common.KHttpServletRequestWrapper;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.PrintWriter;
import java.util.UUID;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomMetricsServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;
  private static final Logger logger = Logger.getLogger(CustomMetricsServlet.class);
  private boolean isDebug = logger.isDebugEnabled();
  public static final String DEFAULT_CHARACTER_ENCODING = "utf-8";
  private static final int HTTP_STATUS_OK = 200;
  private static final int HTTP_STATUS_BAD_REQUEST = 400;

  public void init(ServletConfig config) throws ServletException {
    super.init(config);

  }

  protected void doPost(HttpServletRequest request, HttpServletResponse response)
      throws ServletException {

    // The timestamp is taken on entry and passed to the queue call, so it records when the request
    // arrived, not when it was queued.
    long currentTime = System.currentTimeMillis();
    if (request != null) {
      KHttpServletRequestWrapper requestWrapper;

      try {
        requestWrapper = null;

        // An existing wrapper is reused so the request is not wrapped twice.
        if (request instanceof KHttpServletRequestWrapper) {
          requestWrapper = (KHttpServletRequestWrapper) request;
        } else {
          requestWrapper = new KHttpServletRequestWrapper(request);
        }
        String konyreportingparams = "konyreportingparams";
        konyreportingparams = requestWrapper.getParameter(konyreportingparams);
        if (isDebug)
          MiddlewareUtils.logDebug(logger,
              "JSON Request param for cloud konyreportingparams : " + konyreportingparams);

        if (StringUtils.isNotBlank(konyreportingparams)) {
          // A value that is not valid JSON throws JSONException here. That exception is only
          // logged, and no status or body is set.
          final JSONObject reportsPrams = new JSONObject(konyreportingparams);
          String remote_ip = getXForwardedIP(request);
          if (remote_ip != null) {
            reportsPrams.put("rip", remote_ip);
          } else {
            reportsPrams.put("rip", request.getRemoteAddr());
          }
          String user_agent = null;
          /* set user agent */
          String cacheId = null;

          if (request.getHeader("user-agent") != null) {
            user_agent = request.getHeader("user-agent");
            if (user_agent == null) {
              user_agent = "";
            }
            reportsPrams.put("ua", user_agent);
          }

          // request_id is non-blank from here on, because a missing or blank header is replaced by
          // a random UUID.
          String request_id = request.getHeader("X-Kony-RequestId");
          if (StringUtils.isBlank(request_id)) {
            request_id = UUID.randomUUID().toString();
          }
          reportsPrams.put("rid", request_id);
          Cookie cookie;
          // getCookies returns null when the request carries no cookies. The loop scans every
          // cookie without stopping early, so if several are named cacheid the last one wins.
          Cookie cookies[] = request.getCookies();
          if (cookies != null) {
            cookie = null;
            int i = 0;
            do {
              if (i >= cookies.length)
                break;
              cookie = cookies[i];
              if (cookie.getName().equals("cacheid")) {
                cacheId = cookie.getValue();
              }
              i++;
            } while (true);
          }
          if (cacheId != null) {
            reportsPrams.put("sid", cacheId);
          } else if (isDebug) {
            logger.debug("CacheId is null from request for setting sid parameter.");
          }
          // The default of opstatus 1 stays unless the queue reports success below.
          String resultJson = "{\"opstatus\":1}";
          final String sqsResult = EnvironmentFactory.getEnvironment().getQueueService()
              .sendRegistrationORCustommetrics(reportsPrams, currentTime, true);
          // This is an exact, case-sensitive match, so any other return, including null, keeps
          // opstatus 1.
          if ("Success".equals(sqsResult)) {
            if (StringUtils.isNotBlank(request_id)) {
              // quote escapes the id, so a header value containing quotes still produces valid
              // JSON, e.g. {"opstatus":0, "requestId":"abc"}.
              resultJson = "{\"opstatus\":0, \"requestId\":" + JSONObject.quote(request_id) + "}";
            } else {
              resultJson = "{\"opstatus\":0}";

            }
          }
          logger.debug(" Custom metrics sqs result " + resultJson);
          JSONObject jsonRes = new JSONObject(resultJson);
          // The built string is parsed again to choose the status: opstatus 0 maps to 200, and
          // anything else maps to 400.
          if (jsonRes != null && jsonRes.getInt("opstatus") == 0) {
            response.setStatus(HTTP_STATUS_OK);
          } else {
            response.setStatus(HTTP_STATUS_BAD_REQUEST);
          }
          response.setContentType("text/plain");
          response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
          response.setHeader("Pragma", "no-cache");

          PrintWriter wtr;

          wtr = response.getWriter();

          wtr.write(resultJson);

        }
      } catch (final JSONException joe) {
        MiddlewareUtils.logError(logger, "JSON Error ", joe);
      } catch (Exception e) {
        MiddlewareUtils.logError(logger, " Exception while loggin session tracking information ", e);
      }
    }
  }

  /**
   * This method gets the client's IP from the X-Forwarded-For header and returns it
   * 
   * @param request
   * @return
   */
  public static String getXForwardedIP(HttpServletRequest request) {
    // Splits on any run of commas or whitespace and keeps the first token, so a header of "x, y"
    // yields "x", the client end of the proxy chain. Returns null when the header is absent, and
    // the caller then falls back to getRemoteAddr.
    String xff = request.getHeader("X-Forwarded-For");
    if (xff != null) {
      return xff.split("[\\s,]+")[0];
    }
    return null;
  }

}
