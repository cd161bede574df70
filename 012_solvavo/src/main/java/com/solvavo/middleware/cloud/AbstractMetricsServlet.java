/*
 * Base servlet that accepts a metrics report posted as a JSON string in one request parameter,
 * enriches it with the client IP, user agent, a request id and a session id, and hands it to a
 * subclass to send. Subclasses supply the sending call and the session id lookup, while doPost
 * turns the send result into an opstatus JSON body and an HTTP status. Exceptions are logged and
 * not rethrown.
 */
package com.solvavo.middleware.cloud;

import com.wellato.mobilefabric.util.JSONBuilder;
import com.solvavo.middleware.common.KHttpServletRequestWrapper;
import com.solvavo.middleware.connectors.logservice.MetricsUtils;
import com.solvavo.middleware.tenant.TenantBean;

import java.io.PrintWriter;
import java.util.UUID;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractMetricsServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(AbstractMetricsServlet.class);
    private static final int HTTP_STATUS_OK = HttpServletResponse.SC_OK;
    private static final int HTTP_STATUS_BAD_REQUEST = HttpServletResponse.SC_BAD_REQUEST;
	    
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}

	protected void doPost(final HttpServletRequest request, final HttpServletResponse response)
			throws ServletException {
        // Starts as opstatus 1, the failure value, and stays so unless the send reports success or
        // metrics are off.
        String resultJson = JSONBuilder.createWith("opstatus", 0x00000001).toString();
        int status = HTTP_STATUS_OK;
        final long currentTime = System.currentTimeMillis();

        // With a null request nothing is set on the response at all.
        if (request != null) {
            try {
				if (MetricsUtils.isMetricsEnabled()) {
					// An existing wrapper is reused rather than wrapped twice.
					KHttpServletRequestWrapper requestWrapper = (request instanceof KHttpServletRequestWrapper)
							? (KHttpServletRequestWrapper) request
							: new KHttpServletRequestWrapper(request);
					final String konyreportingparams = requestWrapper.getParameter("konyreportingparams");
					LOGGER.debug("Kony reporting params are : " + konyreportingparams);
					// A blank parameter leaves opstatus 1 in the body while the status stays 200.
					if (StringUtils.isNotBlank(konyreportingparams)) {
						/* reports params will be stored in JSON format */
						JSONObject reportsParams = new JSONObject(konyreportingparams);
						String remote_ip = getRemoteIp(request, reportsParams);
						reportsParams.put("rip", remote_ip);
						MetricsUtils.addUserAgent(request, reportsParams);
						// The caller's request id is echoed back when present, otherwise a random
						// UUID is used, so each report that gets this far carries an id.
						String request_id = request.getHeader("X-Kony-RequestId");
						/* If the X-Kony-RequestId header is not present a requestId will be generated */
						request_id = StringUtils.isNotBlank(request_id) ? request_id : UUID.randomUUID().toString();
						reportsParams.put("rid", request_id);
						// A null cache id just leaves the sid key out of the report.
						Object cacheId = getCacheId(request);
						if (cacheId != null) {
							reportsParams.put("sid", cacheId);
						} else {

							LOGGER.debug("Cache Id is null from request for setting sid parameter.");
						}
						TenantBean tenantBean = (TenantBean) request.getAttribute("tenantBean");

						/* This will send the metrics params to respective Queue Service based on env */
						if ("Success".equals(sendMetricsParams(tenantBean, reportsParams, currentTime))) {
							// Only the exact string Success counts; any other return, including
							// null, keeps opstatus 1.
							resultJson = JSONBuilder.createWith("opstatus", 0x00000000).add("requestId", request_id)
									.toString();
						}
						/*
						 * This is considered as mobile fabric operation status value, if it
						 * is zero then data sent to QueueService has been successfully
						 */
						JSONObject jsonRes = new JSONObject(resultJson);
						LOGGER.debug("SQS result " + resultJson);
						// Status follows opstatus: 0 gives 200, anything else gives 400.
						status = (jsonRes != null && jsonRes.getInt("opstatus") == 0x00000000) ? HTTP_STATUS_OK
								: HTTP_STATUS_BAD_REQUEST;

					} else {
						LOGGER.debug("Reporting params not found in the request");
					}
				} else {
					 // With metrics off the call still reports success, opstatus 0 with status
					 // 200.
					 resultJson = JSONBuilder.createWith("opstatus", 0x00000000).toString();
					 LOGGER.debug("Metrics is turned off");
				}
                
                LOGGER.debug("Response Status "+status);
                response.setStatus(status);
                response.setContentType("text/plain");
                /*
                 * The "Cache-Control" general-header field is used to specify directives that MUST be obeyed by all caching
                 * mechanisms along the request/response chain.
                 */
                response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
                response.setHeader("Pragma", "no-cache");
                PrintWriter wtr = response.getWriter();
                wtr.write(resultJson);
                wtr.close();
            } catch (JSONException joe) {
                // Logged only, so the response may already have its status set or may have nothing
                // written.
                LOGGER.error("JSON Error ", joe);
            } 
	          catch (Exception e) {
                LOGGER.error("Exception while logging session tracking information ", e);
            } 
		}
	}
	
	/**
	 * A client-supplied rip wins over the socket address, but an X-Forwarded-For header overrides
	 * both.
	 */
	public String getRemoteIp(HttpServletRequest request, JSONObject reportsParams) {
		String remote_ip = (reportsParams.has("rip") && reportsParams.get("rip") != null) ? reportsParams.get("rip").toString()
				: request.getRemoteAddr();
		remote_ip = getXForwardedIP(request, remote_ip);
		return remote_ip;		
	}
	
	/**
	 * Must return the literal Success for doPost to report opstatus 0; a thrown exception ends
	 * doPost before any body is written.
	 */
	protected abstract String sendMetricsParams(final TenantBean tenantBean, final JSONObject reportsPrams,
			final long currentTime) throws Exception;
	
	/**
	 * May return null, in which case the report goes out without sid.
	 */
	protected abstract Object getCacheId(final HttpServletRequest request);
	
	private static String getXForwardedIP(HttpServletRequest request, String remote_ip) {
		String xff = request.getHeader("X-Forwarded-For");
		return xff != null ? xff.split("[\\s,]+")[0] : remote_ip;
	}
}
