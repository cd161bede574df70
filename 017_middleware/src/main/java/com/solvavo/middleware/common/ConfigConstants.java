/*
 * Holds shared string constants for middleware paths, file names, property names, header names and
 * formats; the private constructor keeps the class from being instantiated.
 */
package com.solvavo.middleware.common;

public final class ConfigConstants {
    /**
     * The three directory paths sit under the same boot config root and end with a slash, so a
     * file name can be appended directly.
     */
    public static final String MIDDLEWARE_HOME_CONFIG = "/middleware/middleware-bootconfig/";
    public static final String MIDDLEWARE_HOME_RESOURCES_DIR = "/middleware/middleware-bootconfig/resources/";
    public static final String CUSTOM_LIB = "/middleware/middleware-bootconfig/customlib/";
    public static final String SERVER_LOG4J_FILE = "server-log4j2.xml";
    public static final String MIDDLEWARE_PROPS_FILE = "middleware.properties";

    /**
	 * Property name to represent path of the directory that contains
	 * application registry services
	 * </p>
	 * All the services created locally will be put in this directory
	 */
	public static final String APP_REGISTRY_DIR = "appregistry.dir";

	/**
	 * Property name for setting middleware.log4j.dir 
	 */
	public static final String MIDDLEWARE_LOG4J_DIR_PROPERTY = "middleware.log4j.dir";
		
	public static final String PATH_SEP = "/";
	
	public static final String ADMIN = "admin";
	
	public static final String MIDDLEWARE_HOME_PROPERTY = "middleware.home";
	
	public static final String SERVER_CONSOLE_PROPERTIES = "serverconsole.properties";

	public static final String SERVER_PARAM_PREFIX = "SERVER_";
    
	/**
	 * Uses Java date pattern letters: four-digit year, month, day, then 24-hour hours, minutes and
	 * seconds, with no time zone field.
	 */
	public static final String DATE_PATTERN_NO_TIMEZONE = "yyyy-MM-dd HH:mm:ss";

	/**
	 * A single comma-separated string with no spaces, so splitting on commas yields each name
	 * exactly as written.
	 */
	public static final String PEXCLUDE_DEFAULT_VALUE = "pwd,password,jsessionid,cookie,passwrd,pword";
	
	public static final String EXCLUDE_KEYS_LOGGING = "p.exclude";
	
	public static final String MASK_TRACE = "mask.trace";
	
	public static final String DEPLOY_CONFIG_PROPERTIES = "deployment-config.properties";
	
	public static final String IS_JSON_ARRAY_SUPPORT = "jsonArraySupport";
	
	public static final String X_KONY_SERVICE_MESSAGE= "X-Kony-Service-Message";
	
	public static final String X_KONY_SERVICE_OPSTATUS= "X-Kony-Service-Opstatus";
	
	public static final String IS_ESCASPE_REQUIRED_FOR_JSON= "is_escaspe_required_for_json";
	
	public static final String CUSTOM_LOGGER_PROP_TYPE = "CustomLogger";
	
	
	private ConfigConstants() {
    }
}
