/*
 * Starts trace logging for both handlers with the admin data source and separate table prefixes.
 * For multi-tenant servers it does nothing, so the handlers' purge helpers stay null and no day
 * keys are ever added to log messages.
 */
package com.solvavo.middleware.datasourcelogs;

import com.solvavo.middleware.environment.MiddlewareDbManager;
import com.solvavo.middleware.utilities.TenantUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class TracelogsInitializer {

	private static final Logger LOGGER = LogManager.getLogger(TracelogsInitializer.class);

	private TracelogsInitializer() {
	}

	/**
	 * Request is started before response, but each start is independent and ignores a null data
	 * source.
	 */
	public static void initialize() {
		boolean isMultiTenant = TenantUtilities.isMultiTenant();
		if (!isMultiTenant) {
			LOGGER.debug("Initializing Tracelogs ");
			initializeTraceRequestHandler();
			initializeTraceResponseHandler();
		}
	}

	private static void initializeTraceRequestHandler() {
		LogDeviceRequestDataHandler.start(MiddlewareDbManager.getAdminDataSource(), "server_log_devicerequestdata");
		LOGGER.debug("Initialized Tracelogs Request");
	}

	private static void initializeTraceResponseHandler() {
		LogDeviceResponseDataHandler.start(MiddlewareDbManager.getAdminDataSource(), "server_log_deviceresponsedata");
		LOGGER.debug("Initialized Tracelogs Response ");
	}
}
