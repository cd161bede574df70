/*
 * Answers two version and routing checks: whether a version string, or the version of the
 * application registered for an AppVersion, equals "2.0" ignoring case, and whether an app and
 * service pair is listed in the migration properties.
 */
package com.solvavo.middleware.utilities;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.registry.IKonyAppRegistryRead;
import com.solvavo.middleware.registry.vo.Application;

import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public final class MobileFabricUtils {

	private static Logger LOGGER = Logger.getLogger(MobileFabricUtils.class);

	private MobileFabricUtils() {

	}

	public static boolean isMobileFabricService(String appVersion) {
		return "2.0".equalsIgnoreCase(appVersion);
	}

	/**
	 * A registry lookup failure is logged without its exception and gives false, the same answer
	 * as a blank or different version.
	 */
	public static boolean isMobileFabricService(AppVersion appVersion) {
		Application application = null;
		try {
			application = IKonyAppRegistryRead.InstanceManager.getInstance().getApplication(appVersion);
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

	/**
	 * check whether request redirection enabled for Backend Services
	 * 
	 * @param appId
	 * @param serviceId
	 * @return
	 */
	public static boolean isRequestRedirectionEnabled(String appId, String serviceId) {
		// The lookup key is appId + "/" + serviceId, for example "app1/orders"; only the key's
		// presence counts, not its value, and missing properties give false.
		Properties migrationProperties = MiddlewareValidationListener.getMigrationProperties();
		return migrationProperties != null ? migrationProperties.containsKey(appId + "/" + serviceId) : false;
	}

}
