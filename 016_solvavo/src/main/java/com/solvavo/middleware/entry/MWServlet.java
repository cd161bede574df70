/*
 * Receives every HTTP POST, PUT, DELETE and GET request for the middleware, passes requests that
 * are not for HTML pages to the data controller, and writes the JSON text it returns as the
 * response. The first init sets up the composite servlet manager and the shared controller from
 * its config file path, and destroy shuts down the custom servlets. A URI ending in ".html" is
 * instead served as a static resource from the servlet context. A JSON result gets its encoding,
 * length, no-cache and configured headers, plus the cookies and headers stored on the request when
 * sessions are distributed, before it is logged for diagnostics and written.
 */
package com.solvavo.middleware.entry;

import com.solvavo.middleware.cache.CacheUtils;
import com.solvavo.middleware.common.Closer;
import com.solvavo.middleware.common.ServerProperties;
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
import com.solvavo.middleware.utilities.ResponseUtils;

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
 * This is the main entry point for all Data Connectivity and Security Processing
 * 
 * 
 */
public class MWServlet extends AbstractServlet {
    private static final Logger LOGGER = LogManager.getLogger(com.solvavo.middleware.entry.MWServlet.class);

    private static final long serialVersionUID = 1L;

    /**
     * Static, so all instances of this servlet share one controller, and the null check in init
     * means only the first init loads its configuration.
     */
    private static com.solvavo.middleware.controller.DataController dc;


    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        KonyCompositeServletManager.initialize(config);
        if (dc == null) {
            dc = DataController.InstanceManager.getInstance();

            try {
                dc.init(ConfigPathUtil.getDataControllerConfigFilePath());
            } catch (ControllerInitializationException cie) {
                // A controller that fails to initialize makes init fail, so the container does not
                // put this servlet in service.
                throw new ServletException();
            }
        }
    }

    @Override
    public void destroy() {
        KonyCompositeServletManager.getInstance().destroyCustomServlets();
    }

    @Override
    protected void doPost(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
        executeRequest(request, response);
    }

    @Override
    protected void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        executeRequest(request, response);
    }

    @Override
    protected void doDelete(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        executeRequest(request, response);
    }

    /**
     * Unlike the other verbs, GET declares no exceptions, so every Throwable from request handling
     * is logged here rather than passed to the container.
     */
    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) {
        try {
            executeRequest(request, response);
        } catch (Throwable t) { // NOPMD
                                // Catching protection to avoid any unexpected throwables
            LOGGER.error("caught throwable at top level", t);
        }
    }

    private void checkForHTMLURI(HttpServletRequest request, HttpServletResponse response) throws IOException {
        InputStream in = null;
        ServletOutputStream output = null;
        try {
            output = response.getOutputStream();
            // Only the last path segment is looked up: for "/app/help/index.html" startIndex
            // points at the final slash and the resource path becomes "/index.html".
            int startIndex = request.getRequestURI().lastIndexOf("/");
            in = request.getSession().getServletContext()
                    .getResourceAsStream(request.getRequestURI().substring(startIndex));
            if (in != null) {
                // The resource is read to its end, whatever available() reports.
                byte[] buffer = IOUtils.toByteArray(in);

                response.setContentType("text/html");
                response.setContentLength(buffer.length);
                output.write(buffer, 0, buffer.length);
            } else {
                output.write("Sorry the page you are looking for does not exist.".getBytes()); // NOPMD
                response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            }
        } finally {
            Closer.closeQuietly(in);
            Closer.closeQuietly(output);
        }
    }

    private void executeRequest(final HttpServletRequest request, final HttpServletResponse response)
            throws IOException, ServletException {

        // Checked first, so HTML page requests never reach the data controller or the payload
        // handling below.
        if (request.getRequestURI() != null && request.getRequestURI().endsWith(".html")) {
            checkForHTMLURI(request, response);
            return;
        }

        LOGGER.debug("\n IN MWServlet Method POST ------- \n");
        LOGGER.debug("In Post - Length {}", request.getContentLength());

        // Clear any payload attributes already set on the request
        request.removeAttribute("REQUEST_PAYLOAD");
        request.removeAttribute("REQUEST_PAYLOAD_UPLOAD_FILES");

        String json = null;// Return value

        try {
            // Process the incoming request.
            try {
                // The rethrown ServletException is still inside the outer try, so it reaches the
                // Exception handler below and becomes a 500 while the response is uncommitted.
                json = DataControllerImpl.processHttpRequest(request, response);
            } catch (ControllerInitializationException ex) {
                throw new ServletException("Generic error has occurred");
            }

            // A null result means the controller gave no JSON body, and nothing further is written
            // here.
            if (json == null) {
                return;
            }

            String characterEncoding = request.getCharacterEncoding();
            LOGGER.debug("Request character encoding :{}", characterEncoding);
            if (characterEncoding == null) {
                // For handling the logic in the connectors UTF-8 encoding should be set to the request.
                characterEncoding = "utf-8";
            }

            LOGGER.debug("Setting the response encoding to :{}", characterEncoding);

            response.setCharacterEncoding(characterEncoding);

            // The length counts bytes in the chosen encoding, not characters: "é" is one char but
            // two bytes in utf-8, so json.length() would understate Content-Length.
            int contentLength = json.getBytes(characterEncoding).length;

            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentLength(contentLength);
            response.setHeader("Content-Length", contentLength + "");
            response.setContentType(MiddlewareUtils.getContentType());

            response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
            response.setHeader("Pragma", "no-cache");

            ResponseUtils.setUserConfiguredResponseHeaders(response,
                    ServerProperties.CUSTOM_SERVICE_RESPONSE_HEADERS);

            // With distributed sessions, cookies and headers come from the request attributes
            // "set_response_cookies_list" and "set_response_header_map" and are copied onto the
            // response; an absent attribute is skipped.
            if (CacheUtils.isSesionDistributed()) {
                LOGGER.debug("Session is distributed");
                List<Cookie> cookies = (List<Cookie>) request.getAttribute("set_response_cookies_list");
                if (cookies != null) {
                    cookies.forEach(response::addCookie);
                }
                Map<String, String> headerMap = (Map<String, String>) request.getAttribute("set_response_header_map");
                if (headerMap != null) {
                    headerMap.forEach(response::setHeader);
                }
            }

            // The body is recorded on the device-response bean stored under "DeviceResLogBean" and
            // logged before it is sent, so the log holds the same JSON the client receives.
            DeviceResponseData deviceResponseData =
                    (DeviceResponseData) request.getAttribute("DeviceResLogBean");
            deviceResponseData.setBody(DiagnosticLogService.convertToJSONQuietly(json));
            DiagnosticLogService.logDeviceResponseData(deviceResponseData);

            // Try-with-resources closes the writer once the JSON is written, which ends the
            // response body.
            try (PrintWriter pw = response.getWriter()) {
                pw.write(json);
                pw.flush();
            }

        } catch (IOException ex) {
            // if ioexception occurred no way to send back error
            MaskUtils.maskTrace("IO Exception encountered", ex);
        } catch (Exception ex) {
            // A general failure becomes a 500 only while the response is uncommitted, since after
            // headers are sent the status can no longer change.
            MaskUtils.maskTrace("Exception encountered in MWServlet : ", ex);
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        } catch (Throwable t) {
            // Throwables that are not Exceptions, such as Errors, are only logged and not
            // rethrown, so the method returns normally.
            MaskUtils.maskTrace("Caught throwable at top level", t);
        }

    }
}
