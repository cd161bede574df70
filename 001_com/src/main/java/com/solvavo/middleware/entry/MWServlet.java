/*
 * Handles HTTP requests by serving static .html resources from the servlet context and passing all
 * other GET, POST, PUT and DELETE requests to the data controller, which returns a text body. The
 * first init that finds the shared static DataController unset builds it from a boot config file
 * under the middleware home. executeRequest writes the returned text with no-cache headers. When
 * the environment has mem cache enabled, it also copies cookies and headers that processing left
 * as request attributes, and it records the body through the diagnostic log service before sending
 * it. Failures are logged, masked when mask.trace is set, and ordinary exceptions become a 500 if
 * the response is not yet committed.
 */
package com.solvavo.middleware.entry;

import com.solvavo.middleware.common.Closer;
import com.solvavo.middleware.controller.DataController;
import com.solvavo.middleware.controller.impl.DataControllerImpl;
import com.solvavo.middleware.datasourcelogs.DeviceResponseData;
import com.solvavo.middleware.datasourcelogs.DiagnosticLogService;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.exceptions.ControllerInitializationException;
import com.solvavo.middleware.servlet.AbstractServlet;
import com.solvavo.middleware.utilities.ConfigPathUtil;
import com.solvavo.middleware.utilities.ConfigUtility;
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

import org.apache.log4j.Logger;

/**
 * Servlet implementation class MWServlet
 */
public class MWServlet extends AbstractServlet {

	/** Static Logger instance */
	private static final Logger LOGGER = Logger.getLogger(MWServlet.class);
	private static final long serialVersionUID = 1L;
	
	/**
	 * Shared by every instance of this servlet class and set up only by an init call that finds it
	 * null.
	 */
	private static DataController dc ;	

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// Guards the boot config load so that a later init on another instance reuses the
		// controller already built.
		if(dc == null){
			dc = DataController.InstanceManager.getInstance();
			try{
				String fileName = ConfigUtility.getProperty("controller.deffile");
				// The path is the middleware home plus a fixed folder plus the configured name,
				// e.g. home "/opt/mw" and controller.deffile "boot.xml" give
				// "/opt/mw/middleware/middleware-bootconfig/boot.xml".
				fileName = ConfigPathUtil.getMiddlewareHome()+"/middleware/middleware-bootconfig/"+fileName;
				dc.init(fileName);
			}catch(ControllerInitializationException cie){
				// The error code and trace go only to maskTrace; the ServletException thrown next
				// carries neither message nor cause.
				MiddlewareUtils.maskTrace("\n IN MWServlet - Controller Initialization Exception. Error code: "+cie.getErrorCode()+"\n", cie);
				throw new ServletException();
			}
		}
	}

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request,
	 *      HttpServletResponse response)
	 */
	@Override
	protected void doGet(final HttpServletRequest request,
            final HttpServletResponse response) {
        try {
			// A null URI falls to executeRequest, which repeats this .html check so that POST, PUT
			// and DELETE can serve pages too.
			if (request.getRequestURI() != null && request.getRequestURI().endsWith(".html")) {
				checkForHTMLURI(request, response);	            
			} else {
				executeRequest(request, response);
			}
		} catch (Throwable t) {
			// Anything thrown on either path is logged here and not rethrown, so GET never passes
			// an exception to the container.
			LOGGER.error("caught throwable at top level", t);
		}
    }

	/**
	 * method for serving any html file
	 * 
	 * @param request
	 * @param response
	 * @throws IOException 
	 */
	private void checkForHTMLURI(final HttpServletRequest request, 
				final HttpServletResponse response) throws IOException {
		InputStream in = null;
		ServletOutputStream output = null;
		try {
		    	output = response.getOutputStream();
		    	// Only the last path segment is looked up, e.g. "/app/pages/help.html" yields
		    	// "/help.html" at the root of the servlet context.
		    	final int startIndex = request.getRequestURI().lastIndexOf("/");
		        in = request.getSession().getServletContext().getResourceAsStream(
					request.getRequestURI().substring(startIndex));
		        if (in != null) {
		        	// The resource is read into one buffer sized by available(), and the same
		        	// length is sent as Content-Length.
		        	final byte [] buffer = new byte[in.available()];
		        	in.read(buffer);
		            response.setContentType("text/html");
		            response.setContentLength(buffer.length);
		            output.write(buffer, 0, buffer.length);
		        } else {
		            // A missing resource gets a plain text message and status 404.
		            output.write("Sorry the page you are looking for does not exist.".getBytes());
		            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		        }
		    } finally {
		    	// Both streams are closed even if the lookup or the write throws.
		    	Closer.closeQuietly(in);
		       	Closer.closeQuietly(output);
		    }
	}
	/**
	 * @see HttpServlet#doPost(HttpServletRequest request,
	 *      HttpServletResponse response)
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
		executeRequest(request, response);
	}
	
    /**
     * Common handler for POST, PUT, DELETE and non-.html GET requests.
     */
    private void executeRequest(HttpServletRequest request, HttpServletResponse response)
            	throws IOException, ServletException {
    	PrintWriter pw = null;
        if (request.getRequestURI() != null && request.getRequestURI().endsWith(".html")) {
            checkForHTMLURI(request, response);
    	} else {
	        LOGGER.debug("\n IN MWServlet Method POST ------- \n");
	        LOGGER.debug("In Post - Length " + request.getContentLength());
	
	        /*
	         * Remove 'payload' attributes cached on the request
	         */
	        request.removeAttribute("REQUEST_PAYLOAD");
	        // Clears payload values cached under these names on the request before processing.
	        request.removeAttribute("REQUEST_PAYLOAD_UPLOAD_FILES");

			try {
				String characterEncoding = request.getCharacterEncoding();
				LOGGER.debug("Request character encoding :"+characterEncoding);	
				// The chosen encoding is used both for the response charset and for counting
				// Content-Length bytes.
				if(characterEncoding == null) {
					characterEncoding = "utf-8";// if null default to utf-8
				}
				LOGGER.debug("Setting the response encoding to :"+characterEncoding);	
				String json = null;
				try {
					// A null result skips the whole block below, so this method then sets no
					// headers and writes no body.
					json = DataControllerImpl.processHttpRequest(request, response);
				} catch (ControllerInitializationException ex) {
					// This ServletException is caught by the general Exception handler below,
					// which logs it and answers 500.
					throw new ServletException("Generic error has occurred");				
				}
				if(json!=null){
					response.setCharacterEncoding(characterEncoding);
					// Content-Length counts encoded bytes, not characters: "é" counts as 2 in
					// utf-8.
					int contentLength = json.getBytes(characterEncoding).length;			
					response.setStatus(200);
					response.setContentLength(contentLength);
					response.setHeader("Content-Length",contentLength+"");
					response.setContentType("text/plain");
					response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
					response.setHeader("Pragma","no-cache");					
					// Cookies and headers are copied only in mem cache mode; they are read from
					// request attributes as a List of Cookie and a String map, and any null key or
					// value is skipped.
					if (EnvironmentFactory.getEnvironment().isMemCacheEnabled()) {
						@SuppressWarnings("unchecked")
						List<Cookie> cookies = (List<Cookie>) request.getAttribute("set_response_cookies_list");
						if(cookies != null && !cookies.isEmpty()){
							for(Cookie cookie : cookies){
								response.addCookie(cookie);
							}
						}
						@SuppressWarnings("unchecked")
						Map<String, String> headerMap = (Map<String, String>)request.getAttribute("set_response_header_map");
						if(headerMap != null && !headerMap.isEmpty()){
							for(String key : headerMap.keySet()){
								if(key != null && headerMap.get(key) != null)
									response.setHeader(key, headerMap.get(key));
							}
						}						
					}					
					// The diagnostic bean is read from a request attribute, and its body is set to
					// the JSON form of the response text before it is logged.
					final DeviceResponseData deviceResponseData = (DeviceResponseData) request.getAttribute("DeviceResLogBean");
					deviceResponseData.setBody(DiagnosticLogService.convertToJSONQuietly(json));
					DiagnosticLogService.logDeviceResponseData(deviceResponseData);
					// The body is written only after every header and cookie is set, because
					// writing can commit the response.
					pw = response.getWriter();
					pw.write(json);
					pw.flush();
				}
			} catch (IOException ex) {
				// mask.trace defaults to false; when true, maskTrace replaces the plain error log,
				// and no error status is sent for an IOException.
				if (ConfigUtility.getBoolean("mask.trace", false))
					MiddlewareUtils.maskTrace("IO Exception encountered", ex);
				else
					LOGGER.error("IO Exception encountered", ex);
			} catch (Exception ex) {
				if (ConfigUtility.getBoolean("mask.trace", false)) {
					MiddlewareUtils.maskTrace("xception encountered in MWServlet : ", ex);
				} else {
					LOGGER.error("Exception encountered in MWServlet : ", ex);
				}
				// sendError is skipped once the response is committed, because the servlet API
				// throws IllegalStateException in that case.
				if (!response.isCommitted()) {
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				}
			} catch (final Throwable t) {
				if (ConfigUtility.getBoolean("mask.trace", false)) {
					// When masking is on, the throwable itself is left out of the log.
					LOGGER.error("caught throwable at top level");
				} else {
					LOGGER.error("caught throwable at top level", t);
				}
			}finally {
				// pw is still null when json was null or a failure came before getWriter.
				Closer.closeQuietly(pw);
			}
    	}	
    }
    
	@Override
	protected void doPut(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		executeRequest(request, response);
	}

	@Override
	protected void doDelete(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		executeRequest(request, response);
	}	

	/**
	 * Nothing is released here, and the static controller stays in place.
	 */
	@Override
	public void destroy() {
	}
}
