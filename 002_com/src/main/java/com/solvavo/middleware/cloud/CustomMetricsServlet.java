/*
 * Receives reporting parameters posted as a JSON string and adds the caller's IP, user agent and
 * cacheid cookie to them. It then hands them to SQSLogService for queueing. doPost parses the
 * konyreportingparams parameter, adds rip, ua and sid keys, and writes a small opstatus JSON body
 * as plain text. getXForwardedIP supplies the client address when the request came through a
 * proxy. Parse errors and send failures are caught and logged, and in that case nothing is written
 * to the response.
 */
package com.solvavo.middleware.cloud;

import com.solvavo.middleware.common.KHttpServletRequestWrapper;
import com.solvavo.middleware.connectors.logservice.SQSLogService;

import java.io.PrintWriter;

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
	/**
	 * Read once when the servlet instance is created, so later changes to the logger level do not
	 * affect the debug checks that use this flag.
	 */
	private boolean isDebug = logger.isDebugEnabled();
	public static final String DEFAULT_CHARACTER_ENCODING = "utf-8";
	private static final int HTTP_STATUS_OK = 200;
	private static final int HTTP_STATUS_BAD_REQUEST = 400;

	@Override
	public void init(final ServletConfig config) throws ServletException {
		super.init(config);

	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		long currentTime = System.currentTimeMillis();
		// The body starts as opstatus 1 and becomes opstatus 0 only when the queue call returns
		// Success, so any other non-Failure result is written as 1.
		String resultJson = "{\"opstatus\":1}";
		String sqsResult = null;
		if (null != request) {
			try {
				KHttpServletRequestWrapper requestWrapper = null;
				
				// Reuses an existing wrapper rather than wrapping the request twice.
				if (request instanceof KHttpServletRequestWrapper) {
					requestWrapper = (KHttpServletRequestWrapper) request;
				} else {
					requestWrapper = new KHttpServletRequestWrapper(request);
				}
				String konyreportingparams = requestWrapper.getParameter("konyreportingparams");
				if (isDebug) {
					logger.debug("JSON Request param for cloud konyreportingparams : " + konyreportingparams);
				}
				// A blank or missing parameter skips everything below, so the response gets no
				// body at all.
				if (StringUtils.isNotBlank(konyreportingparams)) {
					JSONObject reportsPrams = new JSONObject(konyreportingparams);
					// A proxy-supplied address takes precedence over the socket's remote address.
					String remote_ip = getXForwardedIP(request);
					if (remote_ip != null) {
						reportsPrams.put("rip", remote_ip);
					} else {
						reportsPrams.put("rip", request.getRemoteAddr());
					}
					String user_agent = null;
					String cacheId = null;

					if (request.getHeader("user-agent") != null) {
						user_agent = request.getHeader("user-agent");
						if (user_agent == null) {
							user_agent = "";
						}
						reportsPrams.put("ua", user_agent);
					}
					Cookie[] cookies = request.getCookies();

					if (cookies != null) {
						for (int i = 0; i < cookies.length; i++) {
							Cookie kocie = cookies[i];
							// If several cookies are named cacheid, the last one in the array
							// wins.
							if (kocie.getName().equals("cacheid")) {
								cacheId = kocie.getValue();
							}
						}

					}
					if (cacheId != null) {
						reportsPrams.put("sid", cacheId);
					} else if (isDebug) {
						logger.debug("CacheId is null from request for setting sid parameter.");
					}
					sqsResult = SQSLogService.sendRegistrationORCustommetricsSQSMessage(reportsPrams, currentTime, true);
					if (null != sqsResult && "Failure".equals(sqsResult)) {
						// Thrown to reach the generic catch below, which logs it and skips writing
						// the response.
						throw new Exception("Custom Metrics Message failure to send in SQS ");
					} else if ("Success".equals(sqsResult)) {
						resultJson = "{\"opstatus\":0}";
						logger.debug(" Custom metrics sqs result " + resultJson);
						JSONObject jsonRes = new JSONObject(resultJson);
						if (jsonRes != null) {
							if (jsonRes.getInt("opstatus") == 0) {
								response.setStatus(HTTP_STATUS_OK);
							} else {
								response.setStatus(HTTP_STATUS_BAD_REQUEST);
							}
						}
					}

					response.setContentType("text/plain");
					response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
					response.setHeader("Pragma", "no-cache");
					PrintWriter wtr = response.getWriter();
					wtr.write(resultJson);
				}
			} catch (JSONException joe) {
				logger.error("JSON Error " + joe);
			} catch (Exception e) {
				logger.error(" Exception while loggin session tracking information " + e);
			}
		}
	}

	public static String getXForwardedIP(HttpServletRequest request) {
		String xff = request.getHeader("X-Forwarded-For");
		if (xff != null) {
			return xff.split("[\\s,]+")[0];
		}
		return null;
	}

}
