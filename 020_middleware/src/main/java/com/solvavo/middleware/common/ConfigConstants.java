/*
 * Holds fixed configuration strings (the boot-config folder, property file names, property keys,
 * header names and response field names) as static constants of a class that cannot be
 * instantiated.
 */
package com.solvavo.middleware.common;

/**
 * Config related Constants
 */
public final class ConfigConstants {

	private ConfigConstants() {
	}

	/**
	 * Starts and ends with the separator, so a file name such as SERVER_LOG4J_FILE can be appended
	 * directly.
	 */
	public static final String MIDDLEWARE_HOME_CONFIG = "/middleware/middleware-bootconfig/";

	public static final String SERVER_LOG4J_FILE = "server-log4j2.xml";

	public static final String MIDDLEWARE_PROPS_FILE = "middleware.properties";

	public static final String APP_REGISTRY_DIR = "appregistry.dir";

	public static final String PATH_SEP = "/";

	public static final String ADMIN = "admin";

	public static final String MIDDLEWARE_HOME_PROPERTY = "middleware.home";

	public static final String SERVER_CONSOLE_PROPERTIES = "serverconsole.properties";

	public static final String SERVER_PARAM_PREFIX = "SERVER_";

	public static final String DATE_PATTERN_NO_TIMEZONE = "yyyy-MM-dd HH:mm:ss";

	/**
	 * A comma-separated list with no spaces, so splitting on "," gives six names.
	 */
	public static final String PEXCLUDE_DEFAULT_VALUE = "pwd,password,jsessionid,cookie,passwrd,pword";

	public static final String EXCLUDE_KEYS_LOGGING = "p.exclude";
	
	public static final String MASK_TRACE = "mask.trace";
	
	/**
	 * MWProperties appends this name to the admin directory path to find the optional deployment
	 * config file.
	 */
	public static final String DEPLOY_CONFIG_PROPERTIES = "deployment-config.properties";
	
	public static final String IS_JSON_ARRAY_SUPPORT = "jsonArraySupport";
	
	public static final String X_KONY_SERVICE_MESSAGE = "X-Kony-Service-Message";
	
	public static final String X_KONY_SERVICE_OPSTATUS = "X-Kony-Service-Opstatus";
	
	public static final String OPSTATUS = "opstatus";
	
	public static final String ERR_MSG = "errmsg";

}
