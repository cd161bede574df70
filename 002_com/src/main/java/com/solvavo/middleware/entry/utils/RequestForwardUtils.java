/*
 * Builds the path a request is forwarded to, preferring a mapping from the migration properties
 * over the plain appID/serviceID path, and writes a JSON 500 error body when forwarding fails.
 */
package com.solvavo.middleware.entry.utils;

import com.google.gson.JsonObject;
import com.solvavo.middleware.common.IntegrationValidationListener;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Objects;
import java.util.Properties;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class RequestForwardUtils {

	private static final Logger LOGGER = LogManager.getLogger(RequestForwardUtils.class);

	private RequestForwardUtils() {
		// Utility class should not have implicit public constructor.
	}

	/**
	 * The key appID/serviceID is looked up in the migration properties, and a non-blank value
	 * wins. Otherwise both IDs are joined, and if either is blank only the slash is left. For
	 * example, a and s with no mapping give /a/s; a mapping a/s=x/y gives /x/y; a blank serviceID
	 * with no mapping gives /.
	 */
	public static String getForwardingURL(final String appID, final String serviceID) {
		final StringBuilder forwardURL = new StringBuilder("/");
		final Properties migrationProperties = IntegrationValidationListener.getMigrationProperties();
		final String migrationURL = Objects.nonNull(migrationProperties) ? migrationProperties.getProperty(appID + "/" + serviceID) : null;
		if (StringUtils.isNotBlank(migrationURL)) {
			forwardURL.append(migrationURL);
		} else if (StringUtils.isNotBlank(appID) && StringUtils.isNotBlank(serviceID)) {
			LOGGER.debug("MigrationURL not found with the key [{}]/{}", appID, serviceID);
			forwardURL.append(appID).append("/").append(serviceID);
		}
		return forwardURL.toString();
	}

	public static void flushErrorResponse(final HttpServletResponse response, final String forwardURL) throws IOException {
		try (final PrintWriter writer = response.getWriter()){
			final JsonObject errJsonObject = new JsonObject();
			final String errMsg = String.format("Unable to forward the request with URL : [%s]", forwardURL);
			errJsonObject.addProperty("errmsg", errMsg);
			// The status is set before the body is written, because flushing commits the response
			// and a later status change would be ignored.
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			writer.append(errJsonObject.toString());
			writer.flush();
		}
	}
}
