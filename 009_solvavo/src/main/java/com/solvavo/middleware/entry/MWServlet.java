/*
 * Servlet entry point that answers POST with text built by DataControllerImpl.processHttpRequest
 * and answers GET with a fixed refusal. init loads a shared DataController from a definition file
 * under the middleware home. doPost picks the encoding, gets the body and sets length and no-cache
 * headers. It then copies cookies and headers left as request attributes onto the response, and
 * only after that writes the body, because headers set after the response is committed have no
 * effect.
 */
package com.solvavo.middleware.entry;

import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.controller.DataController;
import com.solvavo.middleware.controller.impl.DataControllerImpl;
import com.solvavo.middleware.exceptions.ControllerInitializationException;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class MWServlet extends HttpServlet {

	public static final String DEFAULT_CHARACTER_ENCODING = "utf-8";

	private static final Logger logger = Logger.getLogger(MWServlet.class);
	/**
	 * Read once when the class loads, so a log level changed later does not turn this debug output
	 * on or off.
	 */
	private static final boolean isDebug = logger.isDebugEnabled();

	private static final long serialVersionUID = 1L;
	/**
	 * Static, so every instance of this servlet in the class loader shares one controller.
	 */
	private static DataController dc = null;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		// Initialize the Controller just once here
		if (dc == null) {
			dc = DataController.InstanceManager.getInstance();
			try {

				// A home of H and a controller.deffile value of defs.xml give
				// H/middleware/middleware-bootconfig/defs.xml.
				String fileName = ConfigUtility
						.getProperty("controller.deffile");
				fileName = MiddlewareValidationListener.getMIDDLEWARE_HOME()
						+ "/middleware/middleware-bootconfig/" + fileName;
				dc.init(fileName);

			} catch (ControllerInitializationException cie) {
				
				MiddlewareUtils
						.maskTrace(
								"\n IN MWServlet - Controller Initialization Exception. Error code: "
										+ cie.getErrorCode() + "\n", cie);

				// A ServletException from init stops the container from putting the servlet into
				// service; the error code reaches only the masked trace.
				throw new ServletException();

			}
		}
	}

	@Override
	public void destroy() {
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) {

		try {
			PrintWriter pw = response.getWriter();
			pw.write("HTTP GET is not supported.");
			pw.flush();
		} catch (Throwable t) {

			// Log any error while writing the response.
			logger.error("caught throwable at top level", t);
		}
	}

	@Override
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException {
		PrintWriter pw = null;
		try {
			if (isDebug) {
				logger.debug("\n IN MWServlet Method POST ------- " + "\n");
				logger.debug("In Post - Length " + request.getContentLength());
			}

			// Handle character encoding
			String characterEncoding = request.getCharacterEncoding();
			if (isDebug)
				logger.debug("Request character encoding :" + characterEncoding);
			// The chosen encoding is used both for the response and for counting bytes below.
			if (characterEncoding == null) {
				characterEncoding = DEFAULT_CHARACTER_ENCODING;
			}

			if (isDebug)
				logger.debug("Setting the response encoding to :"
						+ characterEncoding);
			response.setCharacterEncoding(characterEncoding);

			// Get the result
			String json = null;
			try {
				json = DataControllerImpl.processHttpRequest(request, response);
			} catch (ControllerInitializationException ex) {
				throw new ServletException("Generic error has occurred");
			}

			// Length counts encoded bytes, not characters: in utf-8 the 5-character body héllo is
			// 6 bytes. An unknown encoding name throws UnsupportedEncodingException, which the
			// IOException handler below catches.
			int contentLength = json.getBytes(characterEncoding).length;
			response.setStatus(HttpServletResponse.SC_OK);
			response.setContentLength(contentLength);
			response.setHeader("Content-Length", contentLength + "");
			response.setContentType("text/plain");
			response.setHeader("Cache-Control",
					"no-store, no-cache, must-revalidate");
			response.setHeader("Pragma", "no-cache");

			@SuppressWarnings("unchecked")
			List<Cookie> cookies = (List<Cookie>) request
					.getAttribute("set_response_cookies_list");
			if (cookies != null && !cookies.isEmpty()) {
				for (Cookie cookie : cookies) {
					response.addCookie(cookie);
				}
			}

			@SuppressWarnings("unchecked")
			Map<String, String> headerMap = (Map<String, String>) request
					.getAttribute("set_response_header_map");
			if (headerMap != null && !headerMap.isEmpty()) {
				Iterator<String> iterator = headerMap.keySet().iterator();
				while (iterator.hasNext()) {
					String key = iterator.next();
					if (key != null && headerMap.get(key) != null) {
						response.setHeader(key, headerMap.get(key));
					}
				}
			}

			pw = response.getWriter();
			pw.write(json);
			pw.flush();

		} catch (IOException ex) {

			if (MiddlewareValidationListener.isMaskTrace()) {

				MiddlewareUtils.maskTrace("IO Exception encountered", ex);

			} else {

				logger.error("IO Exception encountered", ex);

			}

			// The finally block still runs after this return and closes the writer if one was
			// obtained.
			return;

		} finally {

			if (pw != null) {
				pw.close();
			}
		}
	}
}
