/*
 * Builds file-system paths for middleware configuration files by joining the middleware home with
 * fixed folder names and with names read from ConfigUtility. Most paths sit under the
 * middleware-bootconfig folder, whose path ends in a slash so that callers can append a file name
 * directly. Names taken from configuration keep their defaults until ConfigUtility has been
 * initialized, because its getProperty returns the default while no configuration is loaded.
 */
package com.solvavo.middleware.utilities;

import com.solvavo.middleware.common.MWConstants;
import com.solvavo.middleware.common.MiddlewareValidationListener;

public final class ConfigPathUtil
{

	/**
	 * returns (mw_home)/middleware/middleware-bootconfig/appregistry
	 */
	public static String getAppRegistryDirPath()
	{
		StringBuilder appRegistryDir = new StringBuilder();
		appRegistryDir.append(MiddlewareValidationListener.getMIDDLEWARE_HOME())
				.append("/middleware/middleware-bootconfig/")
				.append(ConfigUtility.getProperty("appregistry.dir",
						"appregistry"));
		return appRegistryDir.toString();
	}

	/**
	 * returns java.io.tmpdir/publishedapps/
	 */
	public static String getPublishedAppsDirPath()
	{
		// No default is passed here, so the lookup yields null until ConfigUtility is initialized.
		return new StringBuffer().append(ConfigUtility.getProperty("java.io.tmpdir"))
				.append("/")
				.append("publishedapps")
				.append("/")
				.toString();
	}

	/**
	 * returns (mw_home)/middleware/middleware-bootconfig/admin/
	 *
	 * @return admin dir path
	 */
	public static String getAdminDirPath()
	{
		return new StringBuffer()
				.append(getMiddlewareBootConfigDir())
				.append("admin")
				.append("/")
				.toString();
	}

	/**
	 * returns (mw_home)/middleware/middleware-bootconfig/
	 *
	 * @return middleware-bootconfig dir path
	 */
	public static String getMiddlewareBootConfigDir()
	{
		return new StringBuilder(MiddlewareValidationListener.getMIDDLEWARE_HOME())
				.append("/middleware/middleware-bootconfig/").toString();
	}

	/**
	 * Read and written only through its getter and setter; the path builders in this class take
	 * the home from MiddlewareValidationListener instead.
	 */
	private static String middlewareHome;

	public static String getMiddlewareHome()
	{
		return middlewareHome;
	}

	public static void setMiddlewareHome(String home)
	{
		middlewareHome = home;
	}

	/**
	 * returns (mw_home)/middleware/middleware-bootconfig/middleware.properties
	 */
	public static String getMiddlewareProperties()
	{
		return getMiddlewareBootConfigDir() + "middleware.properties";
	}

	/**
	 * returns (mw_home)/middleware/middleware-bootconfig/server-log4j2.xml
	 */
	public static String getMiddlewareLog4jProperties()
	{
		return getMiddlewareBootConfigDir() + MWConstants.SERVER_LOG4J_FILE;
	}

	/**
	 * returns (mw_home)/middleware/middleware-bootconfig/(controller.deffile, default ControllerDef.xml)
	 */
	public static String getDataControllerConfigFilePath()
	{
		return getMiddlewareBootConfigDir() + ConfigUtility.getProperty("controller.deffile", "ControllerDef.xml");
	}

	private ConfigPathUtil()
	{
	}
}
