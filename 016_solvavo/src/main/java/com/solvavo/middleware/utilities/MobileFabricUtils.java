/*
 * Decides whether an application is a version 2.0 service, either from a version string or by
 * looking the application up in the app registry. Also reports whether an app and service pair is
 * listed for request redirection in the migration properties.
 */
package com.solvavo.middleware.utilities;

import org.apache.log4j.Logger;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.registry.IKonyAppRegistryRead;
import com.solvavo.middleware.registry.vo.Application;
import org.apache.commons.lang.StringUtils;
import com.solvavo.middleware.common.IntegrationValidationListener;

import java.util.Properties;

public final class MobileFabricUtils {
	public static boolean isMobileFabricService(String appVersion) {
		// The match is exact apart from case, so "2.0" matches but "2" does not.
		return "2.0".equalsIgnoreCase(appVersion);
	}
	public static boolean isMobileFabricService(AppVersion appVersion) {
		Application application = null;
		try {
			// Any lookup failure is logged without its cause and leaves application null, so the
			// method answers false.
			application = IKonyAppRegistryRead.InstanceManager.getInstance().getApplication(appVersion.getAppId());
		} catch (Exception e) {
			LOGGER.error("Error while loading application");
		}
		if (application != null) {
			String version = application.getVersion();
			if (StringUtils.isNotBlank(version) && version.equalsIgnoreCase("2.0")) {
				return true;
			}
		}

		return false;
	}
	public static boolean isRequestRedirectionEnabled(String appId, String serviceId) {
			Properties migrationProperties = IntegrationValidationListener.getMigrationProperties();
			// Keys have the form appId/serviceId, e.g. app1/orders; a missing properties object
			// means no redirection.
			return (migrationProperties != null && migrationProperties.containsKey(appId + "/" + serviceId));
	}
	
	private MobileFabricUtils() {
		//Empty private constructor to avoid initialization of this final class.
	}

	private static Logger LOGGER = Logger.getLogger(MobileFabricUtils.class);
}
