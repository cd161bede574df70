/*
 * Writes passthrough output from a DataControllerResponse onto the servlet response: allowed
 * headers, a streamed backend body, or error text. The chunkedresults_json attribute decides what
 * happens to the body. When it is set, the error writer leaves the body alone, and the copier
 * streams it only when it is an InputStream.
 */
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
import org.apache.log4j.Logger;

/**
 * Utilities related to passthrough response.
 */
public final class PassthroughUtils {

    private static final Logger LOGGER = Logger.getLogger(PassthroughUtils.class);

    private PassthroughUtils() {

    }

    /**
     * Writes the message, or toString when the message is null, as the body only when no chunked
     * body is present. A MiddlewareException status of -1 leaves the response status as it was.
     */
    public static void updatePassThroughErrorResponse(HttpServletResponse response, DataControllerResponse dresponse,
            Exception me) {
        LOGGER.error("Error in passthru reponse phase ", me);
        // The status must be set before the body is flushed, which commits the response
        if (me instanceof MiddlewareException) {
            MiddlewareException middlewareException = (MiddlewareException) me;
            if (middlewareException.getHttpStatusCode() != -1) {
                response.setStatus(middlewareException.getHttpStatusCode());
            }
        }

        if (dresponse.getAttribute("chunkedresults_json") == null) {
            String errorResponse = me.getMessage() == null ? me.toString() : me.getMessage();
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
    }

    /**
     * Header names are lower-cased before the exclude-list check, so Content-Length matches an
     * entry content-length; null names and values are skipped.
     */
    public static void addResponseHeadersToServletResponse(HttpServletResponse response,
            DataControllerResponse dresponse) {

        Map<String, String> headerMap = dresponse.getHeaders();
        if (headerMap != null && !headerMap.isEmpty()) {
            for (String key : headerMap.keySet()) {
                if (key != null && headerMap.get(key) != null
                        && !MWConstants.RESPONSE_HEADERS_EXCLUDE_LIST.contains(key.toLowerCase())) {
                    response.setHeader(key, headerMap.get(key));
                }
            }
        }
    }

    /**
     * Copy failures are only logged. The input stream is always closed, but the servlet output
     * stream is left open for the container.
     */
    public static void copyBackendResponseToServletResponse(HttpServletResponse response, DataControllerResponse dresponse) {
        InputStream input = null;
        try {
            Object chunkResultsObject = dresponse.getAttribute("chunkedresults_json");
            if (chunkResultsObject != null && chunkResultsObject instanceof InputStream) {
                input = (InputStream) chunkResultsObject;
                IOUtils.copy(input, response.getOutputStream());
            }
        } catch (Exception e) {
            LOGGER.error("Error while setting pass through response", e);
        } finally {
            IOUtils.closeQuietly(input);
        }
    }
}
