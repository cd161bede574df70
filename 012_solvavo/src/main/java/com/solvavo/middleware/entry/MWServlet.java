/*
 * Serves middleware requests over HTTP. Any URI ending in ".html" is answered from a servlet
 * context resource by checkForHTMLURI, and every other GET, POST, PUT or DELETE request goes to
 * executeRequest. init builds one data controller, held in a static field, from a definition file
 * under the middleware home. executeRequest hands the request to
 * DataControllerImpl.processHttpRequest and writes the returned text with encoding, length and
 * no-cache headers. When mem cache is enabled, it also copies cookies and headers that request
 * processing left as request attributes, and it passes the result to payload and diagnostic
 * logging before writing.
 */
package com.solvavo.middleware.entry;

import com.solvavo.middleware.common.Closer;
import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.config.DevicePayloadLogger;
import com.solvavo.middleware.controller.DataController;
import com.solvavo.middleware.controller.impl.DataControllerImpl;
import com.solvavo.middleware.datasourcelogs.DeviceResponseData;
import com.solvavo.middleware.datasourcelogs.DiagnosticLogService;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.exceptions.ControllerInitializationException;
import com.solvavo.middleware.servlet.AbstractServlet;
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

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * MWServlet is the common servlet used by the Middleware
 * 
 */
public class MWServlet extends AbstractServlet {
    private static final Logger LOGGER = Logger.getLogger(MWServlet.class);
    private static final long serialVersionUID = 1L;
    /**
     * Static, so all instances of this servlet share one controller, and init builds it only while
     * this is still null.
     */
    private static DataController dc = null;

    /**
     * Initializes the data controller from the configured definition file.
     * 
     * @param config
     * @throws javax.servlet.ServletException
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);

        if (dc == null) {
            dc = DataController.InstanceManager.getInstance();

            try {
                String fileName = ConfigUtility.getProperty("controller.deffile");
                // The configured name is resolved under the boot config folder, so a property
                // value "x.xml" becomes HOME/middleware/middleware-bootconfig/x.xml.
                fileName = MiddlewareValidationListener.getMIDDLEWARE_HOME() + "/middleware/middleware-bootconfig/"
                        + fileName;
                dc.init(fileName);
            } catch (ControllerInitializationException cie) {
            	MiddlewareUtils.maskTrace("\n IN MWServlet - Controller Initialization Exception. Error code: "
						+ cie.getErrorCode() + "\n", cie);
                // The thrown exception carries no message or cause; the error code appears only in
                // the masked trace above.
                throw new ServletException();
            }
        }
    }

    @Override
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response){
		// Every throwable from either path is logged and swallowed here, so it never reaches the
		// container.
		try{
			if(request.getRequestURI() != null && request.getRequestURI().endsWith(".html")){
				checkForHTMLURI(request, response);
			}else{
				executeRequest(request, response);	
			}
		}catch(Throwable t){
			LOGGER.error("caught throwable at top level", t);
		}
	}
    

	private void checkForHTMLURI(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		InputStream in = null;
		ServletOutputStream output = null;
		try{
			output = response.getOutputStream();
			// Only the last path segment and its leading slash are used, so "/app/x/page.html"
			// loads "/page.html" from the context root.
			int startIndex = request.getRequestURI().lastIndexOf("/");
			in = request.getSession().getServletContext().getResourceAsStream(request.getRequestURI().substring(startIndex));
			if(in != null ){
				// The whole resource is read until end of stream, so content length is the
				// whole buffer.
				byte[] buffer = IOUtils.toByteArray(in);
				response.setContentType("text/html");
				response.setContentLength(buffer.length);
				output.write(buffer, 0, buffer.length);
			}else{
				// When no such resource exists, a plain text message is written and the status is
				// set to 404.
				String message = "Sorry the page you are looking for does not exist.";
				byte[] buffer = message.getBytes();
				output.write(buffer);
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			}			 
		}finally{
			// Both streams are closed whether or not the write succeeded.
			Closer.closeQuietly(in);
			Closer.closeQuietly(output);
		}
	}

    /**
     * doPost handler based on HTTP Post methods
     * 
     * @param request
     * @param response
     * @throws javax.servlet.ServletException
     * @throws java.io.IOException
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws javax.servlet.ServletException, java.io.IOException {
        executeRequest(request, response);
    }
    
	private void executeRequest(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		PrintWriter pw = null;
    	// The check repeats here because POST, PUT and DELETE call this method directly, without
    	// going through doGet.
    	if(request.getRequestURI() != null && request.getRequestURI().endsWith(".html")){
			checkForHTMLURI(request, response);
		}else{
	        LOGGER.debug("\n IN MWServlet Method POST ------- \n");
	        LOGGER.debug("In Post - Length " + request.getContentLength());
    
			request.removeAttribute("REQUEST_PAYLOAD");
			request.removeAttribute("REQUEST_PAYLOAD_UPLOAD_FILES");
			try {
				String characterEncoding = request.getCharacterEncoding();
				LOGGER.debug("Request character encoding :" + characterEncoding);
				// A request with no declared encoding falls back to UTF-8, which is then used both
				// to count bytes and as the response encoding.
				if (characterEncoding == null) {
					characterEncoding = "utf-8";
				}

				LOGGER.debug("Setting the response encoding to :"
						+ characterEncoding);

				String json = null;
				try {
					json = DataControllerImpl.processHttpRequest(request,
							response);
				} catch (ControllerInitializationException ex) {
					// Any controller initialization failure is reported with a generic message
					throw new ServletException("Generic error has occurred");
				}
				// A null result writes no status, headers or body in this method.
				if (json != null) {
					response.setCharacterEncoding(characterEncoding);
					
					// The length counts encoded bytes, not characters, so a single "é" adds 2
					// under UTF-8.
					int contentLength = json.getBytes(characterEncoding).length;
					response.setStatus(HttpServletResponse.SC_OK);
					response.setContentLength(contentLength);
					response.setHeader("Content-Length", contentLength + ""); // NOSONAR
					response.setContentType("text/plain");

			        response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
			        response.setHeader("Pragma", "no-cache");
			        // Cookies and headers are applied only when mem cache is enabled, and header
			        // entries with a null key or value are skipped.
			        if (EnvironmentFactory.getEnvironment().isMemCacheEnabled()) {
					List<Cookie> cookies = (List<Cookie>) request
							.getAttribute("set_response_cookies_list");
					if (cookies != null && !cookies.isEmpty()) {
						for (Cookie cookie : cookies) {
							response.addCookie(cookie);
						}
					}
			        
					Map<String, String> headerMap = (Map<String, String>) request
							.getAttribute("set_response_header_map");
					if (headerMap != null && !headerMap.isEmpty()) {
						for (String key : headerMap.keySet()) {
							if (key != null && headerMap.get(key) != null) {
								response.setHeader(key, headerMap.get(key));
							}
						}
					}
			        }
			       
					DevicePayloadLogger.log("Device Payload Response Body : %s", json);
					// For logging
					DeviceResponseData deviceResponseData = (DeviceResponseData) request.getAttribute("DeviceResLogBean");
					deviceResponseData.setBody(DiagnosticLogService.convertToJSONQuietly(json));
					DiagnosticLogService.logDeviceResponseData(deviceResponseData);
					pw = response.getWriter();
					pw.write(json);
					pw.flush();
				}

			} catch (ServletException ex) {
				// A ServletException, such as the generic one raised for a controller
				// initialization failure, is rethrown to the container, while the other failures
				// below are only logged.
				throw ex;
			} catch (IOException ex) {
				// The mask.trace setting, false by default, chooses between masked tracing and a
				// full stack trace in the log.
				if(ConfigUtility.getBoolean("mask.trace", false)) {
	                MiddlewareUtils.maskTrace("IO Exception encountered", ex);
				}else {
	            	LOGGER.error("IO Exception encountered", ex);
				}
			} catch (Exception ex) {
				if(ConfigUtility.getBoolean("mask.trace", false)) {
	                MiddlewareUtils.maskTrace("xception encountered in MWServlet : ", ex);
				} else {
	                LOGGER.error("Exception encountered in MWServlet : ", ex);
				}
			}catch(Throwable t){
				if(!ConfigUtility.getBoolean("mask.trace", false)) {
					LOGGER.error("caught throwable at top level", t);
				} else{
					// With masking on, the throwable is logged without its stack trace.
					LOGGER.error("caught throwable at top level");
				}				
			}
			finally {
				Closer.closeQuietly(pw);
			}
		}
	}

    /**
     * PUT is handled exactly like POST.
     */
    @Override
    protected void doPut(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        executeRequest(request, response);

    }
    
    /**
     * DELETE is handled exactly like POST.
     */
    @Override
    protected void doDelete(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        executeRequest(request, response);

    }

    /**
     * @see HttpServlet#destroy()
     */
    public void destroy() {
        // Do nothing for now
    }

}
