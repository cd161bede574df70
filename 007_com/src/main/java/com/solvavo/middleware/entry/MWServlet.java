/*
 * Serves as the middleware's HTTP entry point, putting a shared DataController in place once at
 * start-up and answering requests. GET and POST requests whose URI ends in ".html" are answered
 * with a static resource from the web application. Other GETs get a fixed refusal text. Other
 * POSTs are either forwarded to the "/services" context when a migration mapping exists for their
 * appID and serviceID, or passed to DataControllerImpl.processHttpRequest. The returned JSON text
 * is then written as a non-cacheable plain-text response, with optional request headers, cookies
 * and extra headers added.
 */
package com.solvavo.middleware.entry;

import com.solvavo.middleware.cloud.RequestHeaderMap;
import com.solvavo.middleware.common.Closer;
import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.config.DevicePayloadLogger;
import com.solvavo.middleware.controller.DataController;
import com.solvavo.middleware.controller.impl.DataControllerImpl;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.exceptions.ControllerInitializationException;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * This represents Entry point/HttpServlet for middleware. This servlet serves
 * request for POST method.
 */
public class MWServlet extends HttpServlet {

    /**
     * The Constant LOGGER.
     */
    private static final Logger LOGGER = Logger.getLogger(MWServlet.class);
    /**
     * The Constant serialVersionUID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * DataController to be used by this Servlet
     */
    private static DataController dc;

    /**
     * Used when the request declares no character encoding; it then sets both the response
     * encoding and the charset used to count the response's Content-Length bytes.
     */
    public static final String DEFAULT_CHARACTER_ENCODING = "utf-8";

    /*
     * (non-Javadoc)
     *
     * @see
     * javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
     */
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        // The controller is static, so only the first init across all instances builds it. Because
        // dc is assigned before dc.init runs, later init calls skip this block even if that first
        // dc.init failed.
        if (dc == null) {
            dc = DataController.InstanceManager.getInstance();
            try {
                String fileName = ConfigUtility.getProperty("controller.deffile");
                // The definition file is resolved under the middleware home's bootconfig folder;
                // only its file name comes from the "controller.deffile" property.
                fileName = MiddlewareValidationListener.getMIDDLEWARE_HOME() + "/middleware/middleware-bootconfig/"
                        + fileName;
                dc.init(fileName);

            } catch (ControllerInitializationException cie) {
                MiddlewareUtils.maskTrace("\n IN MWServlet - Controller Initialization Exception. Error code: "
                        + cie.getErrorCode() + "\n", cie);
                // A ServletException from init keeps the container from putting this servlet into
                // service; the error code is only written to the masked trace.
                throw new ServletException();
            }
        }

    }

    /*
     * (non-Javadoc)
     *
     * @see
     * javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest
     * , HttpServletResponse resp)
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) {

        // Any Throwable here, including one from serving the HTML resource, is only logged, so the
        // client gets whatever was already written.
        try {
            if (request.getRequestURI() != null && request.getRequestURI().endsWith(".html")) {
                checkForHTMLURI(request, response);
            } else {
                PrintWriter pw = response.getWriter();
                pw.write("HTTP GET is not supported.");
                pw.flush();
            }
        } catch (Throwable t) {
            LOGGER.error("caught throwable at top level", t);
        }

    }

    /**
     * Reads the resource named by the last URI segment from the web application root and copies it
     * into the response, or writes a not-found message.
     */
    private void checkForHTMLURI(HttpServletRequest request,
            HttpServletResponse response) throws IOException {

        InputStream in = null;
        ServletOutputStream output = null;

        try {
            output = response.getOutputStream();

            // Only the part from the last slash on is used. For "/app/help/page.html" lastIndexOf
            // gives the final slash, so the resource looked up is "/page.html" and the folders in
            // the URI are ignored.
            int startIndex = request.getRequestURI().lastIndexOf("/");
            in = request.getSession().getServletContext().getResourceAsStream(
                    request.getRequestURI().substring(startIndex));

            if (in != null) {

                // The stream is read to its end into the buffer. The declared Content-Length
                // equals that buffer size.
                byte[] buffer = IOUtils.toByteArray(in);
                response.setContentType("text/html");
                response.setContentLength(buffer.length);
                output.write(buffer, 0, buffer.length);

            } else {
                output.write("Sorry the page you are looking for does not exist.".getBytes());
                response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            }
        } finally {
            // Both streams are closed on every path, including when reading or writing throws.
            Closer.closeQuietly(in);
            Closer.closeQuietly(output);
        }

    }

    /*
     * (non-Javadoc)
     *
     * @see
     * javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest
     * , HttpServletResponse resp)
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        PrintWriter pw = null;

        // This check runs before any migration forwarding or controller processing, so ".html"
        // POSTs never reach the controller.
        if (request.getRequestURI() != null && request.getRequestURI().endsWith(".html")) {
            checkForHTMLURI(request, response);
        } else {

            LOGGER.debug("\n IN MWServlet Method POST ------- \n");
            LOGGER.debug("In Post - Length " + request.getContentLength());
            // The URI is upper-cased first, so "mwservlet" or "MWServlet" anywhere in the path
            // match alike.
            if (request.getRequestURI().toUpperCase().contains("MWSERVLET")) {
                Properties migrationProperties = MiddlewareValidationListener.getMigrationProperties();
                if (migrationProperties != null) {
                    String reqAppID = request.getParameter("appID");
                    String reqServID = request.getParameter("serviceID");
                    // The key joins the two parameters with a slash. With appID "a1" and serviceID
                    // "s1" the key is "a1/s1". A missing parameter becomes the text "null" in the
                    // key.
                    Object target = migrationProperties.get(reqAppID + "/" + reqServID);

                    if (target != null) {
                        ServletContext currContext = getServletContext();
                        ServletContext serviceContex = currContext
                                .getContext("/services");
                        if (serviceContex != null) {
                            request.removeAttribute("requestdata");
                            LOGGER.debug("Forwarding the request to /services" + target.toString());
                            // A target value "x" is dispatched as "/x" inside the "/services"
                            // context.
                            RequestDispatcher dispatcher = serviceContex.getRequestDispatcher("/"
                                                                                              + target.toString());
                            dispatcher.forward(request, response);
                            // After the forward the response belongs to the other context, so
                            // nothing more may be written here.
                            return;
                        } else {
                            LOGGER.warn("The Servlet Context of services could not be retrieved");
                        }
                    }
                    // Reached both when no mapping exists and when the services context is
                    // unavailable; in either case processing falls through to this servlet's own
                    // controller path.
                    LOGGER.warn("The the key " + reqAppID + "/" + reqServID
                            + "\t Doesnt have the target specified in migration.properties");
                }
            }
            // Clears these attributes so processHttpRequest does not see values already attached
            // to the request under these names.
            request.removeAttribute("REQUEST_PAYLOAD");
            request.removeAttribute("REQUEST_PAYLOAD_UPLOAD_FILES");
            try {

                Boolean isRequestHeaderNeeded = false;
                RequestHeaderMap requestHeader = null;
                String isCloud = request.getParameter("isCloud");

                try {
                    if (isCloud != null) {
                        // If isCloud is present but isRequestHeaderNeeded is missing, equals
                        // throws. The catch logs it, the header map stays null and the request
                        // continues without headers.
                        isRequestHeaderNeeded = (request.getParameter("isRequestHeaderNeeded"))
                                .equals("true") ? true : false;

                        requestHeader = new RequestHeaderMap(request);
                    }

                } catch (Exception e) {
                    LOGGER.error("error in request header ", e);
                }

                String characterEncoding = request.getCharacterEncoding();
                LOGGER.debug("Request character encoding :" + characterEncoding);
                if (characterEncoding == null) {
                    characterEncoding = DEFAULT_CHARACTER_ENCODING;
                }
                LOGGER.debug("Setting the response encoding to :" + characterEncoding);
                String json = null;
                try {
                    json = DataControllerImpl.processHttpRequest(request, response);

                    // The header text is appended only when it was asked for, the map was built,
                    // and the controller produced output.
                    if (isRequestHeaderNeeded && requestHeader != null && json != null) {
                        json += requestHeader.toString();
                    }
                } catch (ControllerInitializationException ex) {
                    throw new ServletException("Generic error has occurred");
                }

                // When the controller returns null, nothing is written here and the status and
                // headers are left as they are.
                if (json != null) {
                    response.setCharacterEncoding(characterEncoding);
                    // The length is counted in encoded bytes, not characters. "é" is one char but
                    // two bytes in utf-8, so a body of "é" has Content-Length 2.
                    int contentLength = json.getBytes(characterEncoding).length;
                    response.setStatus(200);
                    response.setContentLength(contentLength);
                    response.setHeader("Content-Length", contentLength + "");

                    response.setContentType("text/plain");

                    //prevent client caching
                    response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
                    response.setHeader("Pragma", "no-cache");

                    //set updated cookies and header
                    if (EnvironmentFactory.getEnvironment().isMemCacheEnabled()) {
                        List<Cookie> cookies = (List<Cookie>) request.getAttribute("set_response_cookies_list");
                        if (cookies != null && !cookies.isEmpty()) {
                            for (Cookie cookie : cookies) {
                                response.addCookie(cookie);
                            }
                        }

                        Map<String, String> headerMap = (Map<String, String>) request
                                .getAttribute("set_response_header_map");
                        if (headerMap != null && !headerMap.isEmpty()) {
                            for (String key : headerMap.keySet()) {
                                // Entries with a null key or null value are skipped.
                                if (key != null && headerMap.get(key) != null) {
                                    response.setHeader(key, headerMap.get(key));
                                }
                            }
                        }
                    }
                    DevicePayloadLogger.log("Device Payload Response Body : %s", json);
                    pw = response.getWriter();
                    pw.write(json);
                    pw.flush();
                }
            } catch (IOException ex) {

                // I/O failures are logged (masked when trace masking is on) and not rethrown, so
                // the container sees a normal return.
                if (MiddlewareValidationListener.isMaskTrace())
                    MiddlewareUtils.maskTrace("IO Exception encountered", ex);
                else
                    LOGGER.error("IO Exception encountered", ex);
            } catch (Exception ex) {
                if (MiddlewareValidationListener.isMaskTrace())
                    MiddlewareUtils.maskTrace("xception encountered in MWServlet : ", ex);
                else
                    LOGGER.error("xception encountered in MWServlet : ", ex);
                // Any other exception becomes a ServletException with a generic message, so no
                // detail of the cause reaches the client.
                throw new ServletException("Generic error has occurred");
            } catch (Throwable t) {
                // Errors and other Throwables are logged without their stack trace when masking is
                // on, and are not rethrown.
                if (MiddlewareValidationListener.isMaskTrace()) {
                    LOGGER.error("caught throwable at top level");
                } else {
                    LOGGER.error("caught throwable at top level", t);
                }
            } finally {
                // Closes the writer on every path once the controller branch finishes.
                Closer.closeQuietly(pw);
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.servlet.GenericServlet#destroy()
     */
    public void destroy() {

    }
}
