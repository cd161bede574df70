/*
 * Builds context-relative forward paths for ForwardServlet and writes the error body when a
 * forward fails. getForwardingURL first looks up the key "appID/serviceID" in the migration
 * properties from MiddlewareValidationListener. Without a value, it builds the path from the IDs
 * only when both pass segment checks and appID is neither WEB-INF nor META-INF. Otherwise it
 * returns "/". flushErrorResponse writes a 500 status with a JSON body holding "errmsg".
 */
package com.solvavo.middleware.entry.utils;

import com.google.gson.JsonObject;
import com.solvavo.middleware.common.MiddlewareValidationListener;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public final class RequestForwardUtils {

    private static final Logger LOGGER = org.apache.log4j.Logger.getLogger(RequestForwardUtils.class);

    private RequestForwardUtils() {

    }

    /**
     * Method to construct the URL to be forwarded based on appID and serviceID present in the forwarded URL
     * 
     * @param appID
     * @param serviceID
     * @return the URL to forward to
     */
    public static String getForwardingURL(final String appID, final String serviceID) {
        final StringBuilder forwardURL = new StringBuilder("/");
        final Properties migrationProperties = MiddlewareValidationListener.getMigrationProperties();
        // For example, appID "myapp" and serviceID "login" give the key "myapp/login". Null IDs
        // give the key "null/null" through string concatenation.
        final String migrationURL = migrationProperties != null ? migrationProperties.getProperty(appID + "/" + serviceID) : null;
        if (StringUtils.isNotBlank(migrationURL)) {
            // The migration value is appended after "/" with no segment checks. For example,
            // "v2/login" gives "/v2/login".
            forwardURL.append(migrationURL);
        } else if (StringUtils.isNotBlank(appID) && StringUtils.isNotBlank(serviceID)
                && isPathSegment(appID) && isPathSegment(serviceID)
                && !"WEB-INF".equalsIgnoreCase(appID) && !"META-INF".equalsIgnoreCase(appID)) {
            LOGGER.debug(String.format("MigrationURL not found with the key [%s]", appID + "/" + serviceID));
            // For example, "myapp" and "login" with no migration entry give "/myapp/login".
            // WEB-INF and META-INF are refused above so the forward never targets those container
            // directories.
            forwardURL.append(appID).append("/").append(serviceID);
        }
        return forwardURL.toString();
    }

    /**
     * Returns false for "." and "..", and for any text containing "/", "\", ";" or "%". For
     * example, "app1" passes and "a%2F" fails.
     */
    private static boolean isPathSegment(final String segment) {
        return !".".equals(segment) && !"..".equals(segment)
                && StringUtils.containsNone(segment, "/\\;%");
    }

    /**
     * Method to flush the 500 error if exception thrown while forwarding the request
     * 
     * @param response
     * @param forwardURL
     * @throws IOException
     */
    public static void flushErrorResponse(final HttpServletResponse response, final String forwardURL) throws IOException {
        try (PrintWriter writer = response.getWriter();) {
            final JsonObject errJsonObject = new JsonObject();
            final String errMsg = String.format("Unable to forward the request with URL : [%s]", forwardURL);
            errJsonObject.addProperty("errmsg", errMsg);
            // The status is set before anything is written, while the response is still
            // uncommitted.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            writer.append(errJsonObject.toString());
            writer.flush();
        }
    }

}
