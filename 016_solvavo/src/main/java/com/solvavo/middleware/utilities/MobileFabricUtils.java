package com.solvavo.middleware.utilities;

import com.solvavo.middleware.common.IntegrationValidationListener;

import java.util.Properties;

public final class MobileFabricUtils {
	/**
	 * Only the exact version "2.0", ignoring case, counts; null returns false.
	 */
	public static boolean isMobileFabricService(String appVersion) {
		return "2.0".equalsIgnoreCase(appVersion);
	}
	public static boolean isRequestRedirectionEnabled(String appId, String serviceId) {
			// Redirection is keyed by "appId/serviceId"; absent properties mean no redirection.
			Properties migrationProperties = IntegrationValidationListener.getMigrationProperties();
			return (migrationProperties != null && migrationProperties.containsKey(appId + "/" + serviceId));
	}
	
	private MobileFabricUtils() {
		//Empty private constructor to avoid initialization of this final class.
	}
}
