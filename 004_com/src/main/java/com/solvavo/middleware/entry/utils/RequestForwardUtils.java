package com.solvavo.middleware.entry.utils;

import com.google.gson.JsonObject;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.common.IntegrationValidationListener;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility to perform actions required for request forwarding.
 * 
 */
public final class RequestForwardUtils {
	private static final Logger LOGGER = Logger.getLogger(RequestForwardUtils.class);
	private RequestForwardUtils() {
		// Utility class should not have default constructor.
	}

	/**
	 * Get forwarding url for the combination of appId and serviceId.
	 * Returns the MigrationURL if this appId and serviceId combination exists in the 
	 * migration properties of IntegrationValidationListener. Else appId and serviceIds are used to construct URL.
	 * 
	 * @param appID Application identifier.
	 * @param serviceID Service identifier.
	 * @return Url to which request has to be forwarded.
	 */
	public static String getForwardingURL(final String appID, final String serviceID) {
		// The result always begins with "/", as getRequestDispatcher requires a context-relative
		// path.
		final StringBuilder forwardURL = new StringBuilder("/");
		
		// Get the property list and check for the URL
		final Properties migrationProperties = IntegrationValidationListener.getMigrationProperties();
		final String migrationURL = migrationProperties != null ? 
				migrationProperties.getProperty(appID + "/" + serviceID) : null;
		if (StringUtils.isNotBlank(migrationURL)) {
			// Migration values are appended unchecked, unlike the appID and serviceID fallback.
			forwardURL.append(migrationURL);
		} else if (StringUtils.isNotBlank(appID) && StringUtils.isNotBlank(serviceID)
				&& isPathSegment(appID) && isPathSegment(serviceID)){
			LOGGER.D().debugLog(Logger.T, "MigrationURL not found with the key [{}]/{}", appID, serviceID);
			forwardURL.append(appID).append("/").append(serviceID);
		}
		
		return forwardURL.toString();
	}

	private static boolean isPathSegment(final String value) {
		// Rejects values that would add path levels, parameters or fragments, or escape or expose
		// protected directories, so each ID stays a single segment.
		return !StringUtils.containsAny(value, '/', '\\', ';', '?', '#', '%')
				&& !".".equals(value) && !"..".equals(value)
				&& !"WEB-INF".equalsIgnoreCase(value) && !"META-INF".equalsIgnoreCase(value);
	}
	
	/**
	 * Custom logic to flush error as json string as response for input response object.
	 * 
	 * @param response Response object to which error has to be written.
	 * @param forwardURL URL that could not be forwarded to.
	 * @throws IOException 
	 */
	public static void flushErrorResponse(final HttpServletResponse response, final String forwardURL)
			throws IOException {
		try (PrintWriter writer = response.getWriter()) {
			final JsonObject errJsonObject = new JsonObject();
			final String errMsg = String.format("Unable to forward the request with URL : [%s]", forwardURL);
			errJsonObject.addProperty("errmsg", errMsg);
			// Status is set after getWriter but before writing, so it still applies if the
			// response is not yet committed.
			response.setStatus(500);
			writer.append(errJsonObject.toString());
			writer.flush();
		}
	}
}
