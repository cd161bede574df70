/*
 * A servlet that answers POST requests with the "cloud-channels" init parameter as a JSON body,
 * sent with no-cache headers; GET returns a plain notice instead. init reads the parameter once,
 * and every POST then writes that same stored string. Any Throwable is logged, not rethrown, so
 * the container never sees the error.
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
	private static final Logger logger = Logger
			.getLogger(ChannelServlet.class);
	/**
	 * Captured once at class load, so later log-level changes do not affect the guarded debug
	 * call.
	 */
	private static final boolean isDebug = logger.isDebugEnabled();
	private static final long serialVersionUID = 1L;
	/**
	 * init overwrites this with the init parameter, which is null when the parameter is not
	 * configured.
	 */
	private String buildPlatforms = "";
	private static final String CLOUD_CHANNELS = "cloud-channels";

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		this.buildPlatforms = config.getInitParameter(CLOUD_CHANNELS);
	}

	/**
	 * Handles the HTTP <code>GET</code> request.
	 * 
	 * @param request
	 *            servlet request
	 * @param response
	 *            servlet response
	 */
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) {
		PrintWriter pw;
		try {
			pw = response.getWriter();
			pw.write("Channel HTTP GET is not supported.");
			pw.flush();
		} catch (Throwable t) {
			logger.error("caught throwable at top level", t);
		}
	}

	/**
	 * Handles the HTTP <code>POST</code> request.
	 * 
	 * @param request
	 *            servlet request
	 * @param response
	 *            servlet response
	 */
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) {
		try {
			if (isDebug)
				logger.debug("*********************Channel servlet called **********************************");
			PrintWriter pw = null;
			int contentLength = 0;
			// The length is the string's character count; a blank or null value leaves it at 0.
			if (StringUtils.isNotBlank(buildPlatforms))
				contentLength = buildPlatforms.length();
			// Status and headers are set before getWriter, because headers cannot change once the
			// body is committed.
			response.setStatus(200);
			response.setContentLength(contentLength);
			response.setHeader("Content-Length", contentLength + "");
			response.setContentType("application/json");
			response.setHeader("Cache-Control",
					"no-store, no-cache, must-revalidate");
			response.setHeader("Pragma", "no-cache");
			logger.debug("Build platforms Out put *********************** " + buildPlatforms);
			pw = response.getWriter();
			pw.write(buildPlatforms);
			pw.flush();
		} catch (Throwable t) {
			// The client may receive a partial or empty response, since headers may already be
			// sent when this is reached.
			logger.error(
					"Exception while getting build platforms info", t);
		}
	}
}
