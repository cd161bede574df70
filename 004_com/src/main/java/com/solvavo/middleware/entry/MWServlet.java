/*
 * Serves the middleware's main HTTP entry point, where POST, PUT, DELETE and GET all run through
 * executeRequest. URIs ending in ".html" are answered with a static resource of the web app, found
 * by the last path segment. Every other request goes to DataControllerImpl, and the JSON it
 * returns is written after the encoding, length, cache and custom headers are set, plus any
 * distributed-session cookies and headers. The first init loads the shared DataController and may
 * start a background timer, and destroy shuts down the custom servlets registered by
 * KonyCompositeServletManager.
 */
package com.solvavo.middleware.entry;

import com.wellato.api.gateway.util.ServiceType;
import com.wellato.middleware.common.Closer;
import com.wellato.middleware.db.manager.DatabaseManagerFactory;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.cache.CacheUtils;
import com.solvavo.middleware.common.ServerProperties;
import com.solvavo.middleware.common.TenantEnvManagerFactory;
import com.solvavo.middleware.config.ConfigProperty;
import com.solvavo.middleware.controller.DataController;
import com.solvavo.middleware.controller.impl.DataControllerImpl;
import com.solvavo.middleware.datasourcelogs.DeviceResponseData;
import com.solvavo.middleware.datasourcelogs.DiagnosticLogService;
import com.solvavo.middleware.environment.EnvironmentConfigBean;
import com.solvavo.middleware.exceptions.ControllerInitializationException;
import com.solvavo.middleware.metrics.MetricsUtils;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.servlet.AbstractServlet;
import com.solvavo.middleware.servlet.KonyCompositeServletManager;
import com.solvavo.middleware.tenant.TenantException;
import com.solvavo.middleware.tenant.WritableTenantEnvManager;
import com.solvavo.middleware.timer.TimerUtils;
import com.solvavo.middleware.utilities.ConfigPathUtil;
import com.solvavo.middleware.utilities.MaskUtils;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.solvavo.middleware.utilities.ResponseUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.commons.io.IOUtils;

/**
 * Servlet implementation class MWServlet
 */
public class MWServlet extends AbstractServlet {
	private static final Logger     LOGGER             = Logger.getLogger(MWServlet.class);
	private static final long       serialVersionUID   = 1L;
    /**
     * Static, so every instance of this servlet in the class loader shares it, and it is
     * configured only once.
     */
    private static DataController dc;

    @Override
	public void init(ServletConfig servletConfig) throws ServletException {
		super.init(servletConfig);
		KonyCompositeServletManager.initialize(servletConfig);
		startMiddlewareTimer(servletConfig.getServletContext());
		// Initialize data controller.
        // if dc configuration not loaded, then only load
		if (dc == null){
            dc = DataController.InstanceManager.getInstance();
            try {
                dc.init(ConfigPathUtil.getDataControllerConfigFilePath());
            } catch (ControllerInitializationException cie) {
                // The ServletException carries no message and no cause, so the
                // ControllerInitializationException is not passed on to the container.
                throw new ServletException();
            }
		}
	}
    
    @Override
    public void destroy() {
        // Shuts down the custom servlets that KonyCompositeServletManager.initialize set up in
        // init.
        KonyCompositeServletManager.getInstance().destroyCustomServlets();
    }

	/**
	 * doPost
	 * 
	 * @param request
	 * @param response
	 *            execute the request
	 */
	@Override
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		executeRequest(request,response);
	}

	@Override
	protected void doPut(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		executeRequest(request,response);
	}

	@Override
	protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		executeRequest(request,response);
	}

	/**
	 * doGet
	 * @param request
	 * @param response
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response){
		// Unlike the other verbs, GET catches every Throwable and only logs it, so nothing
		// propagates to the container.
		try{
			executeRequest(request,response);
		} catch(Throwable t){
			LOGGER.E().errorLog(Logger.T, "caught throwable at top level",t);
		}
	}
	
	private void checkForHTMLURI(HttpServletRequest request, HttpServletResponse response) throws IOException{
		InputStream in = null;
		ServletOutputStream output = null;
		try{
			output = response.getOutputStream();
			// The lookup keeps only the last path segment, with its slash. For example,
			// "/app/pages/home.html" gives "/home.html", which is looked up at the web app root.
			int startIndex = request.getRequestURI().lastIndexOf("/");
			in = request.getSession().getServletContext().getResourceAsStream(request.getRequestURI().substring(startIndex));
			if(in!=null){
				// The resource is read to its end, whatever available() reports.
				byte[] buffer = IOUtils.toByteArray(in);
				response.setContentType("text/html");	
				response.setContentLength(buffer.length);
				output.write(buffer, 0, buffer.length);
			}
			else{
				output.write("Sorry the page you are looking for does not exist.".getBytes());
				response.setStatus(404);
			}
		}finally{
			Closer.closeQuietly(in);
			// The output stream is closed as well, so nothing more can be written to this
			// response.
			Closer.closeQuietly(output);
		}
		
	}
	
	/**
	 * Execute the request
	 * @param request Incoming request
	 * @param response Outgoing response
	 * @throws ServletException
	 * @throws IOException
	 */
	private void executeRequest(HttpServletRequest request,HttpServletResponse response) throws IOException, ServletException{
	    // Static HTML pages skip the controller, metrics and diagnostic logging completely.
	    if (request.getRequestURI() != null && request.getRequestURI().endsWith(".html")) {
            checkForHTMLURI(request, response);
            return;
        }
		MetricsUtils.setServiceIsValid(request);
		LOGGER.D().debugLog(Logger.T, "\n In MWServlet Method POST ------- \n");
		LOGGER.D().debugLog(Logger.T, "In Post - Length {}", request.getContentLength());

		// clear payload attributes
		request.removeAttribute("REQUEST_PAYLOAD");
		request.removeAttribute("REQUEST_PAYLOAD_UPLOAD_FILES");

		try{
			String json = processHttpRequest(request, response);
			// A null result ends the request here, and this servlet writes no body and no headers.
			if (json == null) {
			    return;
			}
			
			// Headers and status are set before getWriter and the write, because they cannot
			// change once the body has been committed.
			updateResponse(request, response, json);
            updateResponseIfSesionDistributed(request, response);
            // The diagnostic bean is read from a request attribute set during processing, and it
            // gets the same JSON body before it is logged.
            DeviceResponseData deviceResponseData = (DeviceResponseData) request.getAttribute("DeviceResLogBean");
            deviceResponseData.setBody(json);
            DiagnosticLogService.logDeviceResponseData(deviceResponseData);
            try (PrintWriter pw = response.getWriter()) {
                pw.write(json);
                pw.flush();
            }
		} catch(IOException ex){
			MaskUtils.maskTrace("IO Exception encountered",ex);
			sendServerErrorIfNotCommitted(response);
		}
		catch(Exception ex){
			MaskUtils.maskTrace("Exception encountered in MWServlet",ex);
			sendServerErrorIfNotCommitted(response);
		}
		catch(Throwable t){
			MaskUtils.maskTrace("Caught throwable at top level",t);
			sendServerErrorIfNotCommitted(response);
		}
	}

	/** The error page goes out without the headers and length of an answer begun before the failure. */
	private static void sendServerErrorIfNotCommitted(HttpServletResponse response) throws IOException {
		// reset throws IllegalStateException on a committed response, so the check must come
		// first.
		if (!response.isCommitted()) {
			response.reset();
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	private String processHttpRequest (final HttpServletRequest request,  final HttpServletResponse response) throws ServletException {
	    try {
	        // Only ControllerInitializationException becomes a generic ServletException, losing
	        // its cause. Other ServletExceptions and runtime exceptions propagate to
	        // executeRequest.
	        return DataControllerImpl.processHttpRequest(request, response);
	    } catch (final ControllerInitializationException ex) {
	        throw new ServletException("Generic error has occurred");
	    }
	}
 
	private void updateResponse(final HttpServletRequest request, final HttpServletResponse response,
	        final String json) throws UnsupportedEncodingException {
        // The same encoding sets the response charset and counts the bytes, so the length matches
        // what the writer sends. For example, the JSON {"a":"é"} has 9 characters but is 10 bytes
        // in UTF-8.
        final String characterEncoding = getCharacterEncoding(request);
        LOGGER.D().debugLog(Logger.T, "Setting the response encoding to :{}", characterEncoding);
        response.setCharacterEncoding(characterEncoding);

        final int contentLength = json.getBytes(characterEncoding).length;
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentLength(contentLength);
        // The length is set twice: once through setContentLength and once as an explicit header
        // string.
        response.setHeader("Content-Length", contentLength + "");
        response.setContentType(MiddlewareUtils.getContentType());
        //HTTP 1.1 only request rule
        response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
        //HTTP 1.0 only request rule
        response.setHeader("Pragma", "no-cache");
        // User-configured headers are applied after the defaults above.
        ResponseUtils.setUserConfiguredResponseHeaders(response,
                (ConfigProperty) ServerProperties.CUSTOM_SERVICE_RESPONSE_HEADERS);
	}

	private void updateResponseIfSesionDistributed(HttpServletRequest request, HttpServletResponse response) {
        // When sessions are distributed, processing leaves cookies and headers in request
        // attributes, and they are copied onto the response here. A missing list or map is
        // skipped.
        if (CacheUtils.isSesionDistributed()) {
            LOGGER.D().debugLog(Logger.T, "Session is distributed");
            @SuppressWarnings("unchecked")
			List<Cookie> cookies = (List<Cookie>) request.getAttribute("set_response_cookies_list");
            if (cookies != null) {
            	cookies.forEach(response::addCookie);
			}

            @SuppressWarnings("unchecked")
			Map<String, String> headerMap = (Map<String, String>) request.getAttribute("set_response_header_map");
			if (headerMap != null) {
				headerMap.forEach(response::setHeader);
			}
        }
	}

	/**
     * Get character encoding of the given request.
     * 
     * @param request Incoming request
     * @return Character encoding of the incoming request. Returns UTF-8 if no character encoding is set.
     */
    private String getCharacterEncoding(final HttpServletRequest request) {
        final String characterEncoding = request.getCharacterEncoding();
        LOGGER.D().debugLog(Logger.T, "Request character encoding :{}", characterEncoding);
        // A request with no declared charset gets a UTF-8 response, in lowercase form.
        return characterEncoding == null ? "utf-8" : characterEncoding;
    }
    
	private static void startMiddlewareTimer(final ServletContext servletContext) {
		LOGGER.D().debugLog(Logger.T, "Initiating the middleware timer.");
		// get the admin data source
		final DataSource dataSource =
				DatabaseManagerFactory.getDatabaseManager().getAdminDataSource();
		final EnvironmentConfigBean configBean = new EnvironmentConfigBean(dataSource, ServiceType.INTEGRATION);
		WritableTenantEnvManager<AppCache> writableTenantManager = null;
		try {
			// If this fails, the manager stays null, and that null is still passed to the timer
			// below.
			writableTenantManager = TenantEnvManagerFactory.<AppCache>getTenantManager();
		} catch (TenantException e) {
			LOGGER.E().errorLog(Logger.T, "Error while initializing tenant manager", e);
		}
		// The timer starts only when an admin data source exists and this is either the services
		// WAR or a single-page web app.
		if (dataSource != null && (ServerProperties.isServicesWar() || isSpaWebApp(servletContext))) {
			TimerUtils.createBackgroundTimerInAsync(writableTenantManager, configBean,
					servletContext.getInitParameter("isServices"),
					servletContext.getContextPath());
		}
	}

	/**
	 * Checks whether the application is Single Page Application or not.
	 * 
	 * @param servletContext ServletContext
	 * @return True if application is Single Page Application, else false.
	 */
	private static boolean isSpaWebApp(final ServletContext servletContext) {
		// Boolean.valueOf gives false for a missing parameter or any value other than "true" (case
		// ignored), so those cases count as a single-page app.
		return !Boolean.valueOf(servletContext.getInitParameter("isServices"));
	}
}
