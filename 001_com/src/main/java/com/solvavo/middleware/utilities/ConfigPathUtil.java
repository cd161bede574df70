/*
 * Builds file paths under the "/middleware/middleware-bootconfig/" directory of the middleware
 * home. These are the app registry directory, named by the "appregistry.dir" property with
 * "appregistry" as default, and the admin directory.
 */
package com.solvavo.middleware.utilities;

import com.solvavo.middleware.common.MiddlewareValidationListener;

public final class ConfigPathUtil {

	/**
	 * The result has no trailing slash. The directory name falls back to "appregistry" while
	 * ConfigUtility has no configuration yet.
	 */
	public static String getAppRegistryDirPath() {

		StringBuilder appRegistryDir = new StringBuilder();
		appRegistryDir.append(MiddlewareValidationListener.getMIDDLEWARE_HOME())
				.append("/middleware/middleware-bootconfig/")
				.append(ConfigUtility.getProperty("appregistry.dir", "appregistry"));
		return appRegistryDir.toString();
	}

    /**
     * The result ends with "/", so callers append a file name directly, as ConfigUtility does with
     * "serverconsole.properties".
     */
    public static String getAdminDirPath() {
        return new StringBuffer()
            .append(getMiddlewareBootConfigDir())
            .append("admin")
            .append("/")
            .toString();
    }

    public static String getMiddlewareBootConfigDir() {
        return new StringBuilder(MiddlewareValidationListener.getMIDDLEWARE_HOME())
        .append("/middleware/middleware-bootconfig/")
        .toString();
    }

    private ConfigPathUtil() {
    }
}
