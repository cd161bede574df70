/*
 * Servlet entry point that sends every HTTP method down one request path. init sets up the
 * composite servlet manager and, because the controller field is static, loads the data controller
 * from its config file only for the first instance. Requests whose URI ends in .html are served as
 * static pages from the servlet context; all other GET, POST, PUT and DELETE requests go to
 * executeRequest, which has DataControllerImpl build a JSON string and writes it with no-cache
 * headers, any cookies and headers the controller left in request attributes, and a diagnostic log
 * entry. destroy shuts down the custom servlets.
 */
package com.solvavo.middleware.entry;

import com.solvavo.middleware.cache.CacheUtils;
import com.solvavo.middleware.common.Closer;
import com.solvavo.middleware.controller.DataController;
import com.solvavo.middleware.controller.impl.DataControllerImpl;
import com.solvavo.middleware.datasourcelogs.DeviceResponseData;
import com.solvavo.middleware.datasourcelogs.DiagnosticLogService;
import com.solvavo.middleware.exceptions.ControllerInitializationException;
import com.solvavo.middleware.servlet.AbstractServlet;
import com.solvavo.middleware.servlet.KonyCompositeServletManager;
import com.solvavo.middleware.utilities.ConfigPathUtil;
import com.solvavo.middleware.utilities.MaskUtils;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 *
 * It is HttpServlet and entry to the middleware layer. Requests from the client are passed to this class, which
 * hands them to the data controller.
 * 
 *
 */

public class MWServlet extends AbstractServlet {

	private static final Logger LOGGER = LogManager.getLogger(MWServlet.class);

	private static final long serialVersionUID = 1L;

	/**
	 * Shared by every instance; the null check in init makes later inits reuse the first
	 * controller.
	 */
	private static DataController dc;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		KonyCompositeServletManager.initialize(config);
		if (dc == null) {
			dc = DataController.InstanceManager.getInstance();
			try {
				// A failed config load becomes a ServletException with no cause, and dc stays
				// assigned, so a later init does not load the config again.
				dc.init(ConfigPathUtil.getDataControllerConfigFilePath());
			} catch (ControllerInitializationException cie) {
				throw new ServletException();
			}
		}
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) {
		// Every Throwable is logged and swallowed, so a failing GET never reaches the container
		// and the response stays however far it got.
		try {
			// html files are read and served here directly
			if (request.getRequestURI() != null && request.getRequestURI().endsWith(".html")) {
				checkForHTMLURI(request, response);
			} else {
				executeRequest(request, response);
			}
		} catch (Throwable t) {
			LOGGER.error("caught throwable at top level", t);
		}
	}

	private void checkForHTMLURI(HttpServletRequest request, HttpServletResponse response) throws IOException {
		InputStream in = null;
		ServletOutputStream output = null;
		try {
			output = response.getOutputStream();
			// Only the last path segment is used: for /app/pages/help.html, startIndex is the
			// final slash and /help.html is looked up at the root of the servlet context.
			int startIndex = request.getRequestURI().lastIndexOf("/");
			in = request.getSession().getServletContext()
					.getResourceAsStream(request.getRequestURI().substring(startIndex));
			if (in != null) {
				// The whole page is read into memory so the exact Content-Length can be set before
				// any bytes are written.
				byte[] buffer = IOUtils.toByteArray(in);
				response.setContentType("text/html");
				response.setContentLength(buffer.length);

				output.write(buffer, 0, buffer.length);
			} else {
				output.write("Sorry the page you are looking for does not exist.".getBytes());
				response.setStatus(404);
			}
		} finally {
			// Both streams are closed even when the lookup or write throws; closing the output
			// stream ends the response.
			Closer.closeQuietly(in);
			Closer.closeQuietly(output);
		}
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		executeRequest(request, response);
	}

	private void executeRequest(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		String json;

		// html files are read and served here directly
		if (request.getRequestURI() != null && request.getRequestURI().endsWith(".html")) {
			checkForHTMLURI(request, response);
		} else {
			LOGGER.debug("\n IN MWServlet Method POST ------- \n");
			LOGGER.debug("In Post - Length {}", request.getContentLength());
			// Cleared so that no payload set on the request before this point is taken as the
			// payload by the controller.
			request.removeAttribute("REQUEST_PAYLOAD");
			request.removeAttribute("REQUEST_PAYLOAD_UPLOAD_FILES");
			PrintWriter pw = null;

			try {
				// the request may not carry a character encoding
				String rchEncoding = request.getCharacterEncoding();
				LOGGER.debug("Request character encoding :{}", rchEncoding);
				// Falls back to UTF-8 when the client sent no charset; the same encoding is used
				// for the response body and its length below.
				if (rchEncoding == null) {
					rchEncoding = "utf-8";
				}

				// set the response to the character set that request payload is
				// encoded in
				LOGGER.debug("Setting the response encoding to :{}", rchEncoding);

				json = null;
				try {
					json = DataControllerImpl.processHttpRequest(request, response);
				} catch (ControllerInitializationException ex) {
					throw new ServletException("Generic error has occurred");
				}
				// When the controller returns null, no status, headers or body are set here.
				if (json != null) {
					response.setCharacterEncoding(rchEncoding);
					// Content-Length counts encoded bytes, not characters: the JSON {"a":"é"} is 9
					// characters but 10 bytes in UTF-8.
					int contentLength = json.getBytes(rchEncoding).length;
					response.setStatus(HttpServletResponse.SC_OK);
					response.setContentLength(contentLength);
					response.setHeader("Content-Length", contentLength + "");
					response.setContentType(MiddlewareUtils.getContentType());
					// The following headers assure page expiry.
					response.setHeader("Cache-Control",
							"no-store, no-cache, must-revalidate");
					response.setHeader("Pragma", "no-cache");
					// Cookies and extra headers are copied from request attributes only when the
					// session is distributed; otherwise those attributes are ignored.
					if (CacheUtils.isSesionDistributed()) {
						LOGGER.debug("Session is distributed");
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
							for (String key : headerMap.keySet()) {
								// Entries with a null key or null value are skipped, since
								// setHeader needs both.
								if (key != null && headerMap.get(key) != null) {
									response.setHeader(key, headerMap.get(key));
								}
							}
						}
					}

					// The controller is expected to have stored this bean on the request; the
					// response JSON is attached and logged before the body is written.
					DeviceResponseData deviceResponseData = (DeviceResponseData) request
							.getAttribute("DeviceResLogBean");
					deviceResponseData.setBody(DiagnosticLogService.convertToJSONQuietly(json));
					DiagnosticLogService.logDeviceResponseData(deviceResponseData);

					pw = response.getWriter();
					pw.write(json);
					pw.flush();
				}
			} catch (IOException ex) {
				// IO failures are only logged through the masking helper; no error status is sent.
				MaskUtils.maskTrace("IO Exception encountered", ex);
			} catch (Exception ex) {
				MaskUtils.maskTrace("Exception encountered in MWServlet : ", ex);
				// An error status can replace the output only while nothing is committed; reset
				// also drops the headers and cookies set above.
				if (!response.isCommitted()) {
					response.reset();
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				}
			} catch (Throwable t) {
				// Errors that are not Exceptions are logged and swallowed without touching the
				// response.
				MaskUtils.maskTrace("Caught throwable at top level", t);
			} finally {
				Closer.closeQuietly(pw);
			}
		}
	}

	@Override
	protected void doPut(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		executeRequest(request, response);

	}

	/**
	 * DELETE requests are handled the same way as POST requests.
	 */
	@Override
	protected void doDelete(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		executeRequest(request, response);
	}

	@Override
	public void destroy() {
		// invoke destroy method of all custom servlets
		KonyCompositeServletManager.getInstance().destroyCustomServlets();
	}
}
