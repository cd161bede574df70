package com.solvavo.middleware.utilities;

import com.solvavo.middleware.common.Closer;
import com.solvavo.middleware.common.MWConstants;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.exceptions.MiddlewareException;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.log4j.Logger;

/**
 * Utility class for pass through response
 * 
 * Pass through response data should be set to the attribute chunkedresults_json.<br>
 * 
 * It handles:
 * 
 * <ol>
 * <li>Sets dresponse headers to servlet response</li>
 * <li>Sets pass through response to servlet response</li>
 * <li>Updating the pass through error response in case of failure</li>
 * </ol>
 *
 */
public final class PassthroughUtils {

    private static final Logger LOGGER = Logger.getLogger(PassthroughUtils.class);
    
    private PassthroughUtils() {
    }
    
    /**
     * This method is used to write pass through error response if any.
     * 
     * @param response
     *            HttpServletResponse instance
     * @param me
     *            Middleware generic exception
     */
    public static void updatePassThroughErrorResponse(HttpServletResponse response, Exception me) {

        // The exception is logged before anything is written, so it is recorded even if the writer
        // cannot be obtained.
        LOGGER.error("Error in passthru reponse phase ", me);
        // Falls back to toString when the message is null, so the body always names at least the
        // exception class.
        String errorResponse = me.getMessage() == null ? me.toString() : me.getMessage();
        // Status is set before the body is written and flushed, which commits the response.
        if (me instanceof MiddlewareException) {
            MiddlewareException middlewareException = (MiddlewareException) me;
            // A code of -1 means no HTTP status was given, so the current response status is kept.
            if (middlewareException.getHttpStatusCode() != -1) {
                response.setStatus(middlewareException.getHttpStatusCode());
            }
        }
        PrintWriter pw = null;
        try {
            pw = response.getWriter();
            pw.write(errorResponse);
            pw.flush();
        } catch (IOException e) {
            LOGGER.error("Error while setting passthru error reponse ", e);
        } finally {
            Closer.closeQuietly(pw);
        }
    }

    /**
     * This api is used to add extra headers to servlet response.
     * 
     * @param response
     *            Http servlet response object
     * @param dresponse
     *            Data controller response
     */
    public static void addResponseHeadersToServletResponse(HttpServletResponse response,
            DataControllerResponse dresponse) {
        Map<String, String> headerMap = dresponse.getHeaders();
        if (headerMap != null && !headerMap.isEmpty()) {
            for (String key : headerMap.keySet()) {
                // Keys are lowercased before the exclude list check, so the list must hold
                // lowercase names; null keys and null values are skipped.
                if (key != null && headerMap.get(key) != null
                        && !MWConstants.RESPONSE_HEADERS_EXCLUDE_LIST.contains(key.toLowerCase())) {
                    response.setHeader(key, headerMap.get(key));
                }
            }
        }
    }

    /**
     * This api is used to copy backend passthrough response to servlet response.
     * 
     * @param response
     *            Http servlet response object
     * @param dresponse
     *            Data controller response
     */
    public static void copyBackendResponseToServletResponse(HttpServletResponse response,
            DataControllerResponse dresponse) {
        InputStream input = null;
        try {
            Object chunkResultsObject = dresponse.getAttribute("chunkedresults_json");
            if (chunkResultsObject != null) {
                // Only an InputStream or a BufferedHttpEntity is read; any other type leaves input
                // null and the copy throws, which is only logged below.
                if (chunkResultsObject instanceof InputStream) {
                    input = ((InputStream) chunkResultsObject);
                } else if (chunkResultsObject instanceof BufferedHttpEntity) {
                    input = ((BufferedHttpEntity) chunkResultsObject).getContent();
                }
                IOUtils.copy(input, response.getOutputStream());
            }
        } catch (Exception e) {
            LOGGER.error("Error while setting pass through response", e);
        } finally {
            // The source stream is always closed here; the servlet output stream is left open for
            // the container.
            IOUtils.closeQuietly(input);
        }
    }
    
}
