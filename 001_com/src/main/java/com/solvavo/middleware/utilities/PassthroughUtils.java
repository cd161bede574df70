/*
 * Static helpers that put a backend result or a failure onto a servlet response: error text and
 * status, filtered headers, and a body streamed from a request attribute. The class cannot be
 * instantiated and keeps no state apart from its logger. Write failures are logged and not
 * rethrown, so callers get no signal when a response is left incomplete.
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
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.log4j.Logger;

public final class PassthroughUtils {

    private static final Logger LOGGER = Logger.getLogger(PassthroughUtils.class);
    
    private PassthroughUtils(){
    }
    
    /**
     * The status is set before the body is written and the writer closed, since writing commits
     * the response.
     */
    public static void updatePassThroughErrorResponse(HttpServletResponse response, Exception me) {

        LOGGER.error("Error in passthru reponse phase ", me);
        // The message is preferred; an exception without one falls back to toString, so the body
        // text is never null.
        String errorResponse = me.getMessage() == null ? me.toString() : me.getMessage();
        if (me instanceof MiddlewareException) {
            MiddlewareException middlewareException = (MiddlewareException) me;
            // A code of -1 means no HTTP status was given; in that case, and for any other
            // exception type, the response keeps whatever status it already had.
            if (middlewareException.getHttpStatusCode() != -1)
                response.setStatus(middlewareException.getHttpStatusCode());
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
    public static void addResponseHeadersToServletResponse(HttpServletResponse response, DataControllerResponse dresponse) {

        Map<String, String> headerMap = dresponse.getHeaders();
        if(headerMap == null || headerMap.isEmpty()){
            return;
        }

        // Keys are lower-cased before the exclude-list lookup, so the list is expected to hold
        // lower-case names; entries with a null key or value are skipped, and setHeader replaces
        // any earlier value of the same header.
        for(String key: headerMap.keySet()){
            // headers on the exclude list are not copied
            if(key != null && headerMap.get(key) != null && !MWConstants.RESPONSE_HEADERS_EXCLUDE_LIST.contains(key.toLowerCase())) {
                response.setHeader(key, headerMap.get(key));
            }
        }
    }

    public static void copyBackendResponseToServletResponse(HttpServletResponse response , DataControllerResponse dresponse) {
        InputStream input = null;
        try {
            // The body comes only from this attribute; when it is absent nothing is written. Copy
            // errors are logged and swallowed, and only the input is closed, so the servlet output
            // stream is left for the container to finish.
            Object chunkResultsObject = dresponse.getAttribute("chunkedresults_json");
            if(chunkResultsObject != null) {
                input = getStreamData(chunkResultsObject);
                IOUtils.copy(input, response.getOutputStream());
            }
        }catch (Exception e){
            LOGGER.error("Error while setting pass through response", e);
        }finally {
            IOUtils.closeQuietly(input);
        }
    }

    public static InputStream getStreamData(final Object chunkResultsObject) throws IOException {
        InputStream input = null;
        // Only an InputStream or a BufferedHttpEntity is recognised; any other type yields null.
        if (chunkResultsObject instanceof InputStream) {
            input = (InputStream) chunkResultsObject;
        } else if (chunkResultsObject instanceof BufferedHttpEntity) {
            input = ((BufferedHttpEntity) chunkResultsObject).getContent();
        }
        return input;
    }
}
