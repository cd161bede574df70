/*
 * Runs once when the web application starts to find the middleware home and its boot-config paths,
 * load middleware.properties through ConfigUtility, set up the custom class loader and the
 * environment's application cache, and then check a long series of settings, files, JNDI resources
 * and certificates. Nearly every check only prints a SUCCESSFULLY, Warning or FATAL ERROR line and
 * lets startup continue. Values read along the way go into static fields that other code reads
 * through the static getters, so they are shared by everything loaded by this class loader and
 * only hold configured values after contextInitialized has run. contextDestroyed undoes the
 * startup work: it deregisters JDBC drivers, closes the shared JNDI context, and stops connectors,
 * memcache, timers and cloud clients.
 */
package com.solvavo.middleware.common;

import com.wellato.api.gateway.util.ServiceType;
import com.solvavo.devicecentral.client.ClientAPI;
import com.solvavo.middleware.cache.MemCacheWrapper;
import com.solvavo.middleware.classloader.MiddlewareClassloaderFactory;
import com.solvavo.middleware.classloader.MiddlwareClassloader;
import com.solvavo.middleware.cloud.CloudUtils;
import com.solvavo.middleware.config.MiddlewareConfigImpl;
import com.solvavo.middleware.connectors.ConnectorUtils;
import com.solvavo.middleware.environment.EnvironmentConfigBean;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.environment.MiddlewareDbManager;
import com.solvavo.middleware.environment.impl.AmazonMobileFabricEnvironment;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.jmx.mbeans.ActiveServiceCount;
import com.solvavo.middleware.registry.impl.KonyAppCache;
import com.solvavo.middleware.service.MobileFabricService;
import com.solvavo.middleware.timer.KonyIntegrationServiceTimerImpl;
import com.solvavo.middleware.timer.KonyLoggerTimerImpl;
import com.solvavo.middleware.timer.KonyTimerScheduler;
import com.solvavo.middleware.timer.TimerProperties;
import com.solvavo.middleware.utilities.ConfigUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.sql.DataSource;

import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.FileCleanerCleanup;
import org.apache.commons.io.FileCleaningTracker;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * The container calls contextInitialized when the web application starts and contextDestroyed when
 * it stops, as the ServletContextListener contract requires.
 */
public class MiddlewareValidationListener implements ServletContextListener {

	
	/**
	 * Used only to report integer parse failures of the memcache settings; every other message
	 * goes to standard out through logMessage.
	 */
	private static final Logger logger =  Logger.getLogger(MiddlewareValidationListener.class);
	
	/**
	 * Memcache keys in middleware.properties. contextInitialized checks that they are present and,
	 * apart from the cluster, that they parse as integers, but it only logs the result and stores
	 * none of the values.
	 */
	public static final String MEMCACHE_EXPIRY = "memcache.expiry";
	public static final String MEMCACHE_CLUSTER = "memcache.cluster";
	/**
	 * System property read in cloud mode; its value replaces memcache.cluster from the properties
	 * file.
	 */
	public static final String CLOUD_MEMCACHE_CLUSTER = "MEMCACHE_CLUSTER";
	public static final String MEMCACHE_RETRIEVE_ATTEMPTS = "memcache.retriveattempts";
	public static final String MEMCACHE_STORE_ATTEMPTS = "memcache.storeattempts";
	public static final String MEMCACHE_NO_OF_CLIENTS = "memcache.no.of.clients";
	public static final String MEMCACHE_STORE_TIMEOUT = "memcache.store.time";
	/**
	 * Read only when the environment reports memcache as enabled, and parsed with
	 * Boolean.parseBoolean, so only "true" in any case turns it on.
	 */
	private static final String IS_CACHEID_COOKIE_SECURE = "is.cacheid.cookie.secure";
	/**
	 * Read only when memcache is enabled and parsed into CACHEID_TRANSPORT_MODE.
	 */
	private static final String CACHEID_TRANSPORT = "cacheid.transport";
	/**
	 * Key in middleware.properties; a missing key sets the flag to false, and any value other than
	 * "true" in any case also gives false.
	 */
	public static final String IS_JSON_ARRAY_SUPPORT = "jsonArraySupport";

	/**
	 * Parsed with valueOf, so the property must spell a constant exactly: "EITHER" is accepted,
	 * while "either" throws, gets logged and leaves the current mode unchanged.
	 */
	public static enum CACHEID_TRANSPORT_MODE {
		PARAM_ONLY, COOKIE_ONLY, EITHER
	}

	/**
	 * Used only for the default log4j path and the cacerts path; the other paths are joined with
	 * the slashes already present in MIDDLEWARE_HOME_CONFIG.
	 */
	public static final String FILE_SEPARATOR = System
			.getProperty("file.separator");
	public static final String MIDDLEWARE_LOG4J_PROPERTIES_NAME = "middleware-log4j.properties";

	public static final String CLOUD_MIDDLEWARE_LOG4J_PROPERTIES_NAME = "cloud-middleware-log4j.properties";

	public static final String MIDDLEWARE_HOME_PROPERTY = "middleware.home";

	/**
	 * Begins and ends with "/", so home + this + file name needs no extra separator: "/opt/mw"
	 * gives "/opt/mw/middleware/middleware-bootconfig/middleware.properties".
	 */
	public static final String MIDDLEWARE_HOME_CONFIG = "/middleware/middleware-bootconfig/";

	/**
	 * JNDI name of the device database. It is looked up only while jndi.validation is not turned
	 * off.
	 */
	public static final String DEVICE_DB_DATASOURCE = "konycentral.datasource";

	public static final String MIDDLEWARE_LOG4J_DIR_PROPERTY = "middleware.log4j.dir";

	public static final String FILE_UPLOAD_DIR = "fileupload.dir";

	/**
	 * These four keys are read from the log4j properties file, not from middleware.properties, to
	 * build the JNDI environment for the JMS topic lookup.
	 */
	public static final String MIDDLEWARE_LOG4J_JMS_TOPIC_NAME = "log4j.appender.jms.TopicBindingName";

	public static final String MIDDLEWARE_LOG4J_JMS_TOPIC_FACTORY_NAME = "log4j.appender.jms.TopicConnectionFactoryBindingName";

	public static final String MIDDLEWARE_LOG4J_JMS_TOPIC_INITFACTORY_NAME = "log4j.appender.jms.initialContextFactoryName";

	public static final String MIDDLEWARE_LOG4J_JMS_TOPIC_PROVIDER_URL = "log4j.appender.jms.providerURL";

	/**
	 * Only the exact text "false" switches off the JMS topic check; "FALSE" or a missing key
	 * leaves it on.
	 */
	public static final String MIDDLEWARE_LOG4J_JMS_LOGGING = "jms.logging";

	/**
	 * Checked only for a non-blank value; the list itself is not parsed here.
	 */
	public static final String DEVICE_CAPABILITY_LIST_PROPERTY = "konycentral.capabilitylist";

	/**
	 * Comma-separated list copied entry by entry into doNotLogList.
	 */
	public static final String DO_NOT_LOG = "do.not.log";
	
	/**
	 * The three log.specific keys are each split on commas into the matching array; the array
	 * stays null when the value is blank or the key is missing.
	 */
	public static final String LOG_SPECIFIC_PARAMETER_REQUEST = "log.specific.request.header.parameter";

    public static final String LOG_SPECIFIC_PARAMETER_RESPONSE = "log.specific.response.header";

    public static final String LOG_SPECIFIC_PARAMETER_SESSION = "log.specific.session.attribute";

	/**
	 * File name resolved against the boot-config directory under MIDDLEWARE_HOME.
	 */
	public static final String XSS_RULES_CONFIG_FILE = "middleware.xssconfigfile";

	public static final String MIDDLEWARE_PROPS_FILE = "middleware.properties";
	
	/**
	 * Comma-separated list merged with the exclude list from MiddlewareConfigImpl into keyList and
	 * responseElementMaskList.
	 */
	public static final String EXCLUDE_KEYS_LOGGING = "p.exclude";

    /**
     * Set from the system property when the class loads, so it is null if the property is missing.
     * contextInitialized overwrites it with the resolved home, and setMIDDLEWARE_HOME can replace
     * it later.
     */
    public static String MIDDLEWARE_HOME = System
			.getProperty(MIDDLEWARE_HOME_PROPERTY);

	/**
	 * Built when the class loads, so a missing middleware.home yields the text
	 * "null/middleware/middleware-bootconfig/middleware-log4j.properties". contextInitialized
	 * replaces it once paths are resolved.
	 */
	private static String MIDDLEWARE_LOG4J_PROPERTIES = MIDDLEWARE_HOME
			+ MIDDLEWARE_HOME_CONFIG + MIDDLEWARE_LOG4J_PROPERTIES_NAME;

	/**
	 * Same class-load default as the log4j path; it is replaced by the resolved
	 * middleware.properties path during startup.
	 */
	public static String MIDDLEWARE_PROPERTIES = MIDDLEWARE_HOME
			+ MIDDLEWARE_HOME_CONFIG + MIDDLEWARE_PROPS_FILE;

	/**
	 * Joined to java.home to form the JVM's default cacerts path that the SSL checks compare
	 * against.
	 */
	public static String CACERTS_PATH = "lib/security/cacerts";
	public static String JAVA_HOME = "java.home";
	/**
	 * These two keys name keys in middleware.properties whose values are compared with the cacerts
	 * path; they are not JVM system properties.
	 */
	public static String SSL_TRUST_STORE = "ssl.trustStore";
	public static String SSL_KEY_STORE = "ssl.keyStore";
	 
	/**
	 * Request keys to leave out of logs, filled from two sources with duplicates skipped. It is
	 * never cleared, and getKeyList returns this same instance.
	 */
	private static ArrayList<String> keyList = new ArrayList<String>();
	
	/**
	 * Holds element names taken from exclude entries written as <name>, stored without the angle
	 * brackets.
	 */
	private static List<String> responseElementMaskList= new ArrayList<String>();

    /**
     * Entries are added without trimming or duplicate checks, so each new initialization in the
     * same class loader appends the list again.
     */
    private static ArrayList<String> doNotLogList = new ArrayList<String>();
    
    private static String[] logSpecificParamRequest = null;

    private static String[] logSpecificParamResponse = null;

    private static String[] logSpecificParamSession = null;

    /**
     * Defaults to a newline; ndc.delimiter replaces it as written, even when the value is empty.
     */
    private static String NDCdelimiter = "\n";

    /**
     * Stays true unless log.description.error is present and is not "true".
     */
    private static boolean logDescError = true;

	private static boolean maskTrace = false;

	/**
	 * Decides whether contextInitialized registers the ActiveServiceCount MBean.
	 */
	private static boolean beansInstantiated = false;
	
	/**
	 * Defaults to true; when the property is present, Boolean.parseBoolean means "yes" or "1" turn
	 * validation off.
	 */
	private static boolean isJNDIValidation = true;
	
	/**
	 * Set by the license check, which contextInitialized skips in cloud mode, so there it keeps
	 * whatever value it already held.
	 */
	private static boolean validLicense=false;

	/**
	 * Shared JNDI context, created lazily by getInitialContext, used for the device datasource
	 * lookup and closed in contextDestroyed.
	 */
	private static InitialContext context = null;

	private static boolean sendDefaultUserAgent = false;
    
	/**
	 * Remains PARAM_ONLY unless memcache is enabled and cacheid.transport names a valid constant.
	 */
	private static CACHEID_TRANSPORT_MODE cacheIdTransportMode = CACHEID_TRANSPORT_MODE.PARAM_ONLY;

	private static boolean isCacheIdCookieSecure = false;

	/**
	 * Built by initializeFileItemFactory during startup; it is null until then.
	 */
	private static DiskFileItemFactory fileItemFactory = null;
	
	private static String fileUploadDir = null;
	/**
	 * Overwritten with the CLOUD_MODE system property in the branch without a region, so it can
	 * become null.
	 */
	public static String IS_CLOUD_SUPPORT = "no";
	private static String IS_REPORT_SUPPORT = "no";

    public static String CLOUD_SUPPORT = "CLOUD_MODE";

    /**
     * Set to true by the first initialization that detects cloud mode; later initializations in
     * the same class loader see true and take their paths from LoggingAppRepositorySelector
     * instead.
     */
    private static boolean isCloudSupport = false;

    private static boolean isKonyReport = false;

    /**
     * Set in cloud mode from the appID context init parameter and used to build the cloud app
     * registry location.
     */
    private static String contextpathORappId = null;

    /**
     * Starts as "true" and is set to null when the device datasource lookup returns a null object.
     */
    public static String loadKonyDeviceDBdataSource = "true";

    /**
     * Stays null unless the two default device id lookups return the expected ids.
     */
    public static String validateKonyDeviceId = null;
	private static boolean isJSONArraySupport = false;

	/**
	 * Resolves paths, loads the properties, and then runs each check in sequence; a failed check
	 * is logged and the next one still runs. The order matters: the static path fields are set
	 * before the properties are loaded, and the environment is created before isMemCacheEnabled is
	 * read.
	 */
	public void contextInitialized(ServletContextEvent contextEvent) {
		// Starts from the class-load value of middleware.home; each branch below may replace it.
		String middlewareHome = MiddlewareValidationListener.MIDDLEWARE_HOME;
		String middlewareLog4jProps = null;
		String middlewareProps = null;
		// Only changes the wording of the error when middleware.properties cannot be found.
		boolean isImplicitMWHome = false;
		logMessage(Calendar.getInstance().getTime().toString());
		ServletContext servletContext = contextEvent.getServletContext();
        // With a region the home becomes the system property plus "/" plus the region: "/opt/mw"
        // and "eu" give "/opt/mw/eu", with log4j at
        // "/opt/mw/eu/middleware/middleware-bootconfig/middleware-log4j.properties". This branch
        // skips cloud detection and the blank-home check.
        String region = servletContext.getInitParameter("region");
		// Used only later, as the first source of the exclude-key list.
		MiddlewareConfigImpl mwConfig = new MiddlewareConfigImpl();
		if(region != null){

			logMessage("Obtained the region as :" + region);
			middlewareHome = System.getProperty(MIDDLEWARE_HOME_PROPERTY) + "/" + region;
			middlewareLog4jProps = middlewareHome + MIDDLEWARE_HOME_CONFIG + MIDDLEWARE_LOG4J_PROPERTIES_NAME;
			
		}else{
			// middleware.log4j.dir overrides the directory. The default already ends in "/" and
			// FILE_SEPARATOR is added after it, so on a "/" system the path is
			// ".../middleware-bootconfig//middleware-log4j.properties".
			middlewareLog4jProps = System.getProperty(
					MIDDLEWARE_LOG4J_DIR_PROPERTY, middlewareHome
					+ MIDDLEWARE_HOME_CONFIG)
					+ FILE_SEPARATOR
					+ MiddlewareValidationListener.MIDDLEWARE_LOG4J_PROPERTIES_NAME;
			IS_CLOUD_SUPPORT = System.getProperty(CLOUD_SUPPORT);
            // Cloud mode is on only when CLOUD_MODE equals "yes" or "true", ignoring case; a null
            // or empty value gives false.
            boolean cloudMode = (StringUtils.isEmpty(IS_CLOUD_SUPPORT)) ? false
                    : ((IS_CLOUD_SUPPORT.equalsIgnoreCase("yes") || IS_CLOUD_SUPPORT.equalsIgnoreCase("true")));
            if (cloudMode) {
                if (MiddlewareValidationListener.isCloudSupport) {
                    middlewareHome = LoggingAppRepositorySelector.getCloudMiddlewareHome();
                    middlewareLog4jProps = LoggingAppRepositorySelector.getCloudLog4jProperties();
                } else {
				// The home becomes the application's WEB-INF directory; getRealPath returns null
				// when the content is not on a file system, and the paths built from it then
				// contain "null".
				middlewareHome = servletContext
						.getRealPath("/WEB-INF");
				middlewareLog4jProps = middlewareHome
						+ MIDDLEWARE_HOME_CONFIG
                            + CLOUD_MIDDLEWARE_LOG4J_PROPERTIES_NAME;
					// Set only after both paths are built, so the next initialization in this
					// class loader takes the LoggingAppRepositorySelector branch.
					MiddlewareValidationListener.isCloudSupport = true;
                }
			}
			else{
				// When no home is configured, WEB-INF is used. The cloud log4j file is preferred,
				// and the standard file name is used when the cloud file does not exist.
				if(StringUtils.isBlank(middlewareHome)){
					try{
						middlewareHome = servletContext
								.getRealPath("/WEB-INF");
						isImplicitMWHome = true;
						System.out.println("Self content folder exists and setting middleware home as "+middlewareHome);
						middlewareLog4jProps = middlewareHome + MIDDLEWARE_HOME_CONFIG + CLOUD_MIDDLEWARE_LOG4J_PROPERTIES_NAME;
						File logFile = new File(middlewareLog4jProps);
						if(!logFile.exists()){//set the logger to default if cloud file is not present
							middlewareLog4jProps = middlewareHome + MIDDLEWARE_HOME_CONFIG + MIDDLEWARE_LOG4J_PROPERTIES_NAME;
						}
					}catch(Exception exp){
						// A failure here is only printed; the home may stay blank, and the check
						// below then reports it.
						System.out.println("exception while setting middleware home "+exp);
					}
				}
			}

			logMessage("STARTING the validation of middleware environment");
			// Only logs. The later path building still runs with the blank or null home.
			if (StringUtils.isBlank(middlewareHome)) {
				logMessage("FATAL ERROR : Could not read the middleware.home system property. Please verify if the -D"
						+ MIDDLEWARE_HOME_PROPERTY
						+ " property is properly setup before the server is started.");
			}
		}
		// Built for every branch. A null home produces
		// "null/middleware/middleware-bootconfig/middleware.properties", which fails the exists
		// check below.
		middlewareProps = middlewareHome
		+ MIDDLEWARE_HOME_CONFIG
		+ MIDDLEWARE_PROPS_FILE;
		logMessage("Looking up for middleware.properties at "
				+ middlewareProps);
		File props = new File(middlewareProps);
		if (props.exists() && props.canRead()) {
			logMessage("SUCCESSFULLY validated the availability the middleware.properties at "
					+ middlewareProps);
		} else {
			if(isImplicitMWHome){
				logMessage("FATAL ERROR : Unable to locate the file "
					+ MiddlewareValidationListener.MIDDLEWARE_PROPS_FILE
					+ " in the "+servletContext.getServletContextName()+" . Please make sure its available and readable");
			}
			else{
				logMessage("FATAL ERROR : Unable to locate the file "
						+ middlewareProps
						+ " . Please make sure its available and readable");
			}
		}
		// The resolved paths are published before ConfigUtility.loadMiddlewareProperties runs, so
		// anything that reads these statics while loading sees the new locations.
		MIDDLEWARE_HOME = middlewareHome;
		MIDDLEWARE_LOG4J_PROPERTIES = middlewareLog4jProps;
		MIDDLEWARE_PROPERTIES = middlewareProps;

		// Validate the middleware.properties
		logMessage("Looking up the "
				+ MiddlewareValidationListener.MIDDLEWARE_PROPS_FILE
				+ " in " + MiddlewareValidationListener.MIDDLEWARE_HOME_PROPERTY);
		ConfigUtility.loadMiddlewareProperties();
		// if the file did not load the all properties would be 0.
		if (ConfigUtility.getAllProperties() != null && ConfigUtility.getAllProperties().size() == 0) {
			logMessage("FATAL ERROR : "
					+ MiddlewareValidationListener.MIDDLEWARE_PROPS_FILE
					+ " is not available in the "
					+ MiddlewareValidationListener.MIDDLEWARE_HOME_PROPERTY
					+ ".");
		}
        // Stays null in cloud mode or when no admin datasource is found, and EnvironmentConfigBean
        // then receives null.
        DataSource dataSource = null;
		MiddlwareClassloader classLoader = MiddlewareClassloaderFactory
				.getClassLoader();
		try {
			if (MiddlewareValidationListener.isCloudSupport) {
				classLoader.load(null);
			}
			else {
				// The admin datasource's JNDI name comes from the server console properties, not
				// middleware.properties.
				dataSource = MiddlewareDbManager.getDataSource(ConfigUtility
						.getServerConsoleProperty("admindb.jndi.name"));
				if (dataSource != null) {
					// The default jar directory is emptied, refilled by copyJarsToFileSystem, and
					// only then loaded, so load() reads the jars that were just copied.
					classLoader.cleanDefalutjarsPath();
					MobileFabricService mobileFabricService = new MobileFabricService();
					mobileFabricService.copyJarsToFileSystem(null,
							classLoader.getDefaultJarLocation());
					classLoader.load();
				} else {
					classLoader.load(null);
				}
			}
		} catch (MiddlewareException exp) {
			logMessage("Class loading error : Error while loading custom class loader."
					+ exp.getRootException().getMessage());
		} catch (Exception exp) {
			logMessage("Class loading error : internall error occured "
					+ exp.getMessage());
		}
        // Creates the environment instance and loads all applications into its cache;
        // getEnvironment on the next call reads that instance.
        EnvironmentConfigBean configBean = new EnvironmentConfigBean(dataSource, ServiceType.INTEGRATION);
        EnvironmentFactory.getEnvironmentInstance(configBean).loadAllApplicationsToCache();

		// Gates the memcache checks, send.default.user.agent, the cache-id transport settings and
		// the license job. contextDestroyed decides memcache shutdown differently, by whether
		// memcache.cluster is present.
		boolean isMemCacheEnabled = EnvironmentFactory.getEnvironment().isMemCacheEnabled();

		logMessage("Looking up the property " + "jndi.validation" + " in "
				+ MiddlewareValidationListener.MIDDLEWARE_PROPS_FILE);
		String propertyValue = ConfigUtility
				.getProperty("jndi.validation");

		if (propertyValue != null && propertyValue.length() != 0) {
			logMessage("Found property " + "jndi.validation" + " in "
					+ MiddlewareValidationListener.MIDDLEWARE_PROPS_FILE + ".");
			isJNDIValidation = Boolean.parseBoolean(propertyValue);
		} else {
			logMessage("Unable to find property " + "jndi.validation. Defaulting to true" );
			isJNDIValidation=true;
		}

		// When false, the device datasource check and the JMS topic check are both skipped.
		if (isJNDIValidation) {
			logMessage("Looking up for device db source at "
					+ ConfigUtility
							.getProperty(MiddlewareValidationListener.DEVICE_DB_DATASOURCE));
			String deviceDBDatasource = ConfigUtility
					.getProperty(MiddlewareValidationListener.DEVICE_DB_DATASOURCE);
			if (deviceDBDatasource == null) {
				logMessage("FATAL ERROR :  "
						+ MiddlewareValidationListener.DEVICE_DB_DATASOURCE
						+ " not available in the properties file at : "
						+ MIDDLEWARE_PROPERTIES);
			} else {
				logMessage("Looking up the datasource : " + deviceDBDatasource);
				try {
					// Reuses the shared static context, so this lookup and later calls to
					// getInitialContext work on the same instance.
					context = getInitialContext();
					Object obj = context.lookup(deviceDBDatasource);
					if (obj == null) {
						logMessage("FATAL ERROR : NULL data source returned for : "
								+ deviceDBDatasource);
						//if DB is null then clear loadKonyDeviceDBdataSource
						MiddlewareValidationListener.setLoadKonyDeviceDBdataSource(null);
					} else {
						logMessage("SUCCESSFULLY located the datasource: "
								+ deviceDBDatasource + " Object " + obj);
						Connection connection = null;
						try {
							// The connection is opened only to prove connectivity and read the
							// URL; the finally block closes it.
							connection = ((DataSource) obj).getConnection();
							if (connection != null) {
								logMessage("SUCCESSFULLY validated the connection to "
										+ connection.getMetaData().getURL());
								try {
									ClientAPI clientAPI = new ClientAPI();
									// The two default device lookups must return 2 and 1; any
									// other pair, for example 2 and 0, logs the error and leaves
									// validateKonyDeviceId null.
									int deviceid = clientAPI
											.getDeviceIdByUserAgent("konyua");
									int devicercid = clientAPI
											.getDeviceIdByRichClientIdentifier("konyrc");
									if (deviceid == 2 && devicercid == 1) {
										logMessage("SUCCESSFULLY validated deviceid and devicercid for the konyua and konyrc default devices");
										MiddlewareValidationListener.setValidateKonyDeviceId("Successfully validated deviceid and devicercid");
									} else {
										logMessage("FATAL ERROR: Incorrect deviceid (expected is 2 and actual is +"
												+ deviceid + ") for konyua device OR in correct device rcid (expected is 1 and actual is +"
												+ devicercid + ") for konyrc device."
												+ " Since the device db is not configured coorectly middleware will not serve requests for UNKNOWN devices");
									}
								} catch (NumberFormatException ne) {
									logMessage("FATAL ERRROR : Validating the default deviceid and devicercid ");
								} catch (Exception ex) {
									logMessage("FATAL ERRROR : Validating the default deviceid and devicercid "
											+ ex.getMessage());
								}
							} else {
								logMessage("FATAL ERRROR : NULL connection returned for datasource "
										+ deviceDBDatasource);
							}
						} catch (SQLException e) {
							logMessage("FATAL ERRROR : Getting a valid  connection for datasource "
									+ deviceDBDatasource
									+ " message : "
									+ e.getMessage());
						} finally {
							// Closing in finally returns the connection even when the device
							// checks throw.
							if (connection != null) {
								try {
									connection.close();
								} catch (SQLException e) {
									logMessage("Exception encountered while closing the connection");
								}
							}
						}
					}
				} catch (NamingException e) {
					logMessage("FATAL ERROR : locating the data source : "
							+ deviceDBDatasource + " message : "
							+ e.getMessage());
				}
			}

			// The log4j file and JMS topic checks run only outside cloud mode.
			if (!MiddlewareValidationListener.isCloudSupport) {
				// JMS topic validation.
				logMessage("Looking up for "
						+ MiddlewareValidationListener.MIDDLEWARE_LOG4J_PROPERTIES_NAME
						+ " at " + MIDDLEWARE_LOG4J_PROPERTIES);
				File logprops = new File(MIDDLEWARE_LOG4J_PROPERTIES);
				if (logprops.exists() && logprops.canRead()) {
					logMessage("SUCCESSFULLY validated the availability the "
							+ MiddlewareValidationListener.MIDDLEWARE_LOG4J_PROPERTIES_NAME
							+ " at " + MIDDLEWARE_LOG4J_PROPERTIES);

					logMessage("Validating the jms topic");
					Properties prop = new Properties();
					FileInputStream fis = null;
					InitialContext ctx = null;
					try {
						fis = new FileInputStream(logprops);
						prop.load(fis);
						// JMS logging is assumed on unless jms.logging is exactly "false".
						boolean isJmsLogging = true;
						String jmsLoggingStr = prop
								.getProperty(MiddlewareValidationListener.MIDDLEWARE_LOG4J_JMS_LOGGING);
						if ("false".equals(jmsLoggingStr)) {
							isJmsLogging = false;
						}
						logMessage("JMS Logging present:" + isJmsLogging);

						if (isJmsLogging) {
							String topicName = prop
									.getProperty(MiddlewareValidationListener.MIDDLEWARE_LOG4J_JMS_TOPIC_NAME);
							if (topicName == null) {
								logMessage("FATAL ERROR : Unable to find "
										+ MiddlewareValidationListener.MIDDLEWARE_LOG4J_JMS_TOPIC_NAME
										+ " property at "
										+ MIDDLEWARE_LOG4J_PROPERTIES);
							} else {
								logMessage("Validating the jms topic");
								String topicBindingName = prop
										.getProperty(MiddlewareValidationListener.MIDDLEWARE_LOG4J_JMS_TOPIC_FACTORY_NAME);
								String topicProviderUrl = prop
										.getProperty(MiddlewareValidationListener.MIDDLEWARE_LOG4J_JMS_TOPIC_PROVIDER_URL);
								String topicInitFactory = prop
										.getProperty(MiddlewareValidationListener.MIDDLEWARE_LOG4J_JMS_TOPIC_INITFACTORY_NAME);

								logMessage("JMS Property details : "
										+ topicBindingName + " "
										+ topicProviderUrl + " "
										+ topicInitFactory);

								// Hashtable rejects null values, so a missing provider URL or
								// factory name throws NullPointerException at put; the generic
								// Exception handler below logs it as a topic lookup failure.
								Hashtable table = new Hashtable();
								table.put(
										InitialContext.PROVIDER_URL,
										topicProviderUrl);
								table.put(
										InitialContext.INITIAL_CONTEXT_FACTORY,
										topicInitFactory);

								// A separate context built from the log4j settings, not the shared
								// one; the finally block closes it.
								ctx = new InitialContext(table);
								Object topic = ctx.lookup(topicName);
								if (topic == null) {
									logMessage("FATAL ERROR : NULL data source returned for : "
											+ topicName);
								} else {
									logMessage("SUCCESSFULLY located the jms topic: "
											+ topicName
											+ " Object "
											+ topic);
								}
							}
						}
					} catch (NamingException ex) {
						logMessage("FATAL ERROR : Unable to read the file "
								+ MIDDLEWARE_LOG4J_PROPERTIES
								+ " . Please make sure its available and readable");
					} catch (FileNotFoundException e) {
						logMessage("FATAL ERROR : Unable to read the file "
								+ MIDDLEWARE_LOG4J_PROPERTIES
								+ " . Please make sure its available and readable");
					} catch (IOException e) {
						logMessage("FATAL ERROR : Unable to read the file "
								+ MIDDLEWARE_LOG4J_PROPERTIES
								+ " . Please make sure its available and readable");
					} catch (Exception e) {
						logMessage("FATAL ERROR : Lookingup the JMS topic name. message : "
								+ e.getMessage());
					} finally {
						// The stream and the context are closed in separate try blocks, so a
						// failure closing one still lets the other close.
						try {
							if (fis != null) {
								fis.close();
							}
						} catch (IOException ioe) {
							logMessage("Error Caught");
						}
						try {
							if (ctx != null) {
								ctx.close();
							}
						} catch (NamingException ne) {
							logMessage("Error Caught while closing context");
						}
					}
				} else {
					logMessage("FATAL ERROR : Unable to locate the file "
							+ MIDDLEWARE_LOG4J_PROPERTIES
							+ " . Please make sure its available and readable");
				}
			}
		}

		logMessage("Looking up for "
				+ "controller.deffile"
				+ " property " + MIDDLEWARE_PROPERTIES);
		String controllerDef = ConfigUtility
				.getProperty("controller.deffile");
		if (controllerDef == null) {
			logMessage("FATAL ERROR :  Unable to find "
					+ "controller.deffile"
					+ " property");
		} else {
			// The controller definition file name is resolved under the boot-config directory of
			// the resolved home.
			File cprops = new File(MIDDLEWARE_HOME + MIDDLEWARE_HOME_CONFIG
					+ controllerDef);
			if (cprops.exists() && cprops.canRead()) {
				logMessage("SUCCESSFULLY validated the availability the of ControllerDef at "
						+ cprops.getAbsolutePath());
			} else {
				logMessage("FATAL ERROR : Unable to locate the file "
						+ cprops.getAbsolutePath()
						+ " . Please make sure its available and readable");
			}
		}

		logMessage("Looking up for "
				+ MiddlewareValidationListener.DEVICE_CAPABILITY_LIST_PROPERTY
				+ " property " + MIDDLEWARE_PROPERTIES + " value : "
				+ ConfigUtility.getProperty(DEVICE_CAPABILITY_LIST_PROPERTY));
		String capabilityList = ConfigUtility
				.getProperty(DEVICE_CAPABILITY_LIST_PROPERTY);
		// A value made only of spaces counts as missing because of the trim.
		if (capabilityList == null || capabilityList.trim().length() == 0) {
			logMessage("FATAL ERROR :  Unable to find "
					+ DEVICE_CAPABILITY_LIST_PROPERTY + " property");
		} else {
			logMessage("SUCCESSFULLY validated the "
					+ DEVICE_CAPABILITY_LIST_PROPERTY);
		}

		if(isMemCacheEnabled)
		{
			logMessage("Looking up for "
					+ "richclient.deploy"
					+ " property " + MIDDLEWARE_PROPERTIES);
			// The rich client directory comes from Config.getInstance rather than ConfigUtility,
			// and it is checked only outside cloud mode.
			Config config = Config.getInstance();
			String rcdeploy = config
					.getParam("richclient.deploy");
			if(!MiddlewareValidationListener.isCloudSupport){
				if (rcdeploy == null) {
					logMessage("FATAL ERROR :  Unable to find "
							+ "richclient.deploy"
							+ " property. Rich client deployments/publishing will not work on this server");
				} else {
					File cprops = new File(rcdeploy);
					if (cprops.exists() && cprops.canRead()) {
						logMessage("SUCCESSFULLY validated the availability the of Rich client deployments/publishing directory at "
								+ cprops.getAbsolutePath());
					} else {
						logMessage("FATAL ERROR : Unable to locate the rich client deployment directory "
								+ cprops.getAbsolutePath()
								+ " . Rich client deployments/publishing will not work on this server");
					}
				}
				
			}

			logMessage("Looking up for "
					+ MiddlewareValidationListener.MEMCACHE_CLUSTER
					+ " property " + MIDDLEWARE_PROPERTIES);

			String mcluster = ConfigUtility
					.getProperty(MiddlewareValidationListener.MEMCACHE_CLUSTER);
			// In cloud mode the system property always replaces the file value, and each "|"
			// becomes a space: "h1:11211|h2:11211" turns into "h1:11211 h2:11211". If the property
			// is unset, mcluster becomes null and the error is logged.
			if (MiddlewareValidationListener.isCloudSupport) {
				String clusterArr = System
						.getProperty(MiddlewareValidationListener.CLOUD_MEMCACHE_CLUSTER);
				if ((clusterArr != null) && (clusterArr.contains("|"))) {
					mcluster = clusterArr.replace("|", " ");
				} else {
					mcluster = clusterArr;
				}
			}

			if ((mcluster == null) || (mcluster.trim().length() == 0)) {
				logMessage("FATAL ERROR :  Unable to find "
						+ MiddlewareValidationListener.MEMCACHE_CLUSTER
						+ " property. MEMCACHE clustering will not work properly.");
			} else {
				logMessage("SUCCESSFULLY validated the "
						+ MiddlewareValidationListener.MEMCACHE_CLUSTER
						+ " value : " + mcluster);
			}

			logMessage("Looking up for " + MiddlewareValidationListener.MEMCACHE_EXPIRY
					+ " property " + MIDDLEWARE_PROPERTIES);
			String msession = ConfigUtility
					.getProperty(MiddlewareValidationListener.MEMCACHE_EXPIRY);
			// Integer.parseInt does not trim, so " 600" fails and gets the warning while "600"
			// logs 600. The default named in the message is not applied here.
			boolean isInteger = false;
			int msessionint = -1;
			try {
				if (msession != null) {
					msessionint = Integer.parseInt(msession);
					isInteger = true;
				}
			} catch (Exception e) {
				logger.error(e.getMessage());
			}
			if ((msession == null) || (msession.trim().length() == 0)
					|| (isInteger == false)) {
				logMessage("FATAL ERROR :  Unable to find "
						+ MiddlewareValidationListener.MEMCACHE_EXPIRY
						+ " property OR is a non numeric value. Session expiry will be defaulted to 600 seconds");
			} else {
				logMessage("SUCCESSFULLY validated the "
						+ MiddlewareValidationListener.MEMCACHE_EXPIRY + " value : "
						+ msessionint);
			}

			logMessage("Looking up for "
					+ MiddlewareValidationListener.MEMCACHE_STORE_ATTEMPTS
					+ " property " + MIDDLEWARE_PROPERTIES);
			String mstoreAttempts = ConfigUtility
					.getProperty(MiddlewareValidationListener.MEMCACHE_STORE_ATTEMPTS);

			// isInteger is reset before each parse so an earlier success does not mark this value
			// valid; the three parses below follow the same pattern.
			isInteger = false;
			int mstoreattemptint = -1;
			try {
				if (mstoreAttempts != null) {
					mstoreattemptint = Integer
							.parseInt(mstoreAttempts);
					isInteger = true;
				}
			} catch (Exception e) {
				logger.error(e.getMessage());
			}

			if ((mstoreAttempts == null)
					|| (mstoreAttempts.trim().length() == 0)
					|| (isInteger == false)) {
				logMessage("Warning :  Unable to find "
						+ MiddlewareValidationListener.MEMCACHE_STORE_ATTEMPTS
						+ " property OR is a non numeric value. Defaulted to 3 attempts");
			} else {
				logMessage("SUCCESSFULLY validated the "
						+ MiddlewareValidationListener.MEMCACHE_STORE_ATTEMPTS
						+ " value : " + mstoreattemptint);
			}

			logMessage("Looking up for "
					+ MiddlewareValidationListener.MEMCACHE_RETRIEVE_ATTEMPTS
					+ " property " + MIDDLEWARE_PROPERTIES);
			String mretrieveAttempts = ConfigUtility
					.getProperty(MiddlewareValidationListener.MEMCACHE_RETRIEVE_ATTEMPTS);
			isInteger = false;
			int mretrieveAttemptsint = -1;
			try {
				if (mretrieveAttempts != null) {
					mretrieveAttemptsint = Integer
							.parseInt(mretrieveAttempts);
					isInteger = true;
				}
			} catch (Exception e) {
				logger.error(e.getMessage());
			}

			if ((mretrieveAttempts == null)
					|| (mretrieveAttempts.trim().length() == 0)
					|| (isInteger == false)) {
				logMessage("Warning :  Unable to find "
						+ MiddlewareValidationListener.MEMCACHE_RETRIEVE_ATTEMPTS
						+ " property OR is a non numeric value. Defaulted to 3 attempts");
			} else {
				logMessage("SUCCESSFULLY validated the "
						+ MiddlewareValidationListener.MEMCACHE_RETRIEVE_ATTEMPTS
						+ " value : " + mretrieveAttemptsint);
			}

			logMessage("Looking up for "
					+ MiddlewareValidationListener.MEMCACHE_NO_OF_CLIENTS + " property "
					+ MIDDLEWARE_PROPERTIES);
			String mnoofclients = ConfigUtility
					.getProperty(MiddlewareValidationListener.MEMCACHE_NO_OF_CLIENTS);
			isInteger = false;
			int mnoofclientsint = -1;
			try {
				if (mnoofclients != null) {
					mnoofclientsint = Integer.parseInt(mnoofclients);
					isInteger = true;
				}
			} catch (Exception e) {
				logger.error(e.getMessage());
			}

			if ((mnoofclients == null) || (mnoofclients.trim().length() == 0)
					|| (isInteger == false)) {
				logMessage("Warning :  Unable to find "
						+ MiddlewareValidationListener.MEMCACHE_NO_OF_CLIENTS
						+ " property OR is a non numeric value. Defaulted to 4 clients");
			} else {
				logMessage("SUCCESSFULLY validated the "
						+ MiddlewareValidationListener.MEMCACHE_NO_OF_CLIENTS + " value : "
						+ mnoofclientsint);
			}

			logMessage("Looking up for "
					+ MiddlewareValidationListener.MEMCACHE_STORE_TIMEOUT + " property "
					+ MIDDLEWARE_PROPERTIES);
			String mstoretimeout = ConfigUtility
					.getProperty(MiddlewareValidationListener.MEMCACHE_STORE_TIMEOUT);
			isInteger = false;
			int mstoretimeoutint = -1;
			try {
				if (mstoretimeout != null) {
					mstoretimeoutint = Integer
							.parseInt(mstoretimeout);
					isInteger = true;
				}
			} catch (Exception e) {
				logger.error(e.getMessage());
			}

			if ((mstoretimeout == null)
					|| (mstoretimeout.trim().length() == 0)
					|| (isInteger == false)) {
				logMessage("Warning :  Unable to find "
						+ MiddlewareValidationListener.MEMCACHE_STORE_TIMEOUT
						+ " property OR is a non numeric value. Defaulted to 100 ms");
			} else {
				logMessage("SUCCESSFULLY validated the "
						+ MiddlewareValidationListener.MEMCACHE_STORE_TIMEOUT
						+ " value : " + mstoretimeoutint + " ms");
			}
		}

		logMessage("Looking up for "
				+ MiddlewareValidationListener.XSS_RULES_CONFIG_FILE
				+ " property " + MIDDLEWARE_PROPERTIES);
		String xssRules = ConfigUtility
				.getProperty(MiddlewareValidationListener.XSS_RULES_CONFIG_FILE);
		if (xssRules == null) {
			logMessage("FATAL ERROR :  Unable to find "
					+ MiddlewareValidationListener.XSS_RULES_CONFIG_FILE
					+ " property. XSS filter will not work.");
		} else {
			File cprops = new File(
					MIDDLEWARE_HOME + MIDDLEWARE_HOME_CONFIG, xssRules);
			if (cprops.exists() && cprops.canRead()) {
				logMessage("SUCCESSFULLY validated "
						+ MiddlewareValidationListener.XSS_RULES_CONFIG_FILE
						+ " property with availability of XSS rules policy file at "
						+ cprops.getAbsolutePath());
			} else {
				logMessage("FATAL ERROR : Unable to locate the XSS Rules Policy file. "
						+ cprops.getAbsolutePath()
						+ " . XSS filter will not work.");
			}
		}

		// Validate and get the App repository path from middlware.properties
		logMessage("Looking up for appregistry.dir property in "
				+ MIDDLEWARE_PROPERTIES);
		// Filled differently for cloud and standard installs; only the standard branch puts the
		// app cache in the servlet context.
		String appRegistryDir = "";
		String appRegistryDirBackup = appRegistryDir + "/backup";

        if (MiddlewareValidationListener.isCloudSupport) {
			String s3ConfigUrl = EnvironmentFactory
					.getConfigPropValue(AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.SERVERAPPS_AMAZON_S3_CONFIG
                                    .name());
			// A missing appID makes the location end in "/null": a base of "base" gives
			// "base/null", while appID "app1" gives "base/app1".
			contextpathORappId = contextEvent.getServletContext()
					.getInitParameter("appID");
			MiddlewareValidationListener
					.setContextpathORappId(contextpathORappId);
			if (s3ConfigUrl != null) {
                logMessage("SUCCESSFULLY found context Path "
                        + contextpathORappId);
                appRegistryDir = s3ConfigUrl + "/" + contextpathORappId;
                logMessage("SUCCESSFULLY validated cloud config file location  "
                        + appRegistryDir);
            } else {
                logMessage("FATAL:ERROR please ensure "
                        + AmazonMobileFabricEnvironment.S3_CONFIG_ENUM
								.SERVERAPPS_AMAZON_S3_CONFIG.name()
                        + " is defined in JVM parameters");
            }

		} else {
			// A missing appregistry.dir is appended as the text "null", so the directory check
			// fails and the error is logged.
			appRegistryDir = MIDDLEWARE_HOME + MIDDLEWARE_HOME_CONFIG
					+ ConfigUtility.getProperty("appregistry.dir");
			File file = new File(appRegistryDir);
			if (file.exists() && file.isDirectory()) {
				logMessage("SUCCESSFULLY appregistry.dir property in "
						+ MIDDLEWARE_PROPERTIES + " with value " + appRegistryDir);
				logMessage("Initializing the cache and loading the app definition");
				// The app cache is stored under "appregistry_Cache" only when the registry
				// directory exists.
				servletContext.setAttribute("appregistry_Cache",
						KonyAppCache.getInstance());
				logMessage("Initialized and loaded the application");
			} else {
				logMessage("FATAL ERROR :  Unable to find " + appRegistryDir);
			}
		}
		
		// Reading the exclude key list from the middleware config
		String keyStr = mwConfig.getP_exclude();
		logMessage("Exclude property from java class:"+keyStr);
		if (keyStr != null)
		{
			String[] keyArray = keyStr.split(",");
			if (keyArray != null && keyArray.length > 0)
			{
				for (int idx = 0; idx < keyArray.length; idx++)
				{
					String key = keyArray[idx];
					if (key != null && key.trim().length() > 0)
					{
						// The pattern must match the whole entry: "<ssn>" adds "ssn" to the
						// response list, but "</ssn>" contains a slash and goes into keyList as
						// written. Entries are not trimmed, so " token" is stored with its leading
						// space.
						if (key.matches("<[^/]*>"))
						{// Check for response elements
							String element = key.substring(1, key.length() - 1);
							if (!responseElementMaskList.contains(element))
							{
								responseElementMaskList.add(element);
							}
						} else if (!keyList.contains(key))
						{
							keyList.add(key);
						}
					}
				}
			}
		}
		
		// Reading the exclude key list from properties file
		keyStr = ConfigUtility.getProperty(EXCLUDE_KEYS_LOGGING);
		logMessage("Looking up for " + EXCLUDE_KEYS_LOGGING + " property");
		if (keyStr != null )
		{
			logMessage("SUCCESSFULLY " + EXCLUDE_KEYS_LOGGING + " property in " + MiddlewareValidationListener.MIDDLEWARE_PROPERTIES
					+ " with value " + keyStr);
			String[] keyArray = keyStr.split(",");
			if (keyArray != null && keyArray.length > 0)
			{
				for (int idx = 0; idx < keyArray.length; idx++)
				{
					String key = keyArray[idx];
					if (key != null && key.trim().length() > 0)
					{
						if (key.matches("<[^/]*>"))
						{// Check for response elements
							String element = key.substring(1, key.length() - 1);
							if (!responseElementMaskList.contains(element))
							{
								responseElementMaskList.add(element);
							}
						} else if (!keyList.contains(key))
						{
							keyList.add(key);
						}
					}
				}
			}
		} else {
			logMessage("Unable to find "
					+ EXCLUDE_KEYS_LOGGING + " property in " + MIDDLEWARE_PROPERTIES);
		}
		
        logMessage("Final list of keys excluded from the request: "
                + keyList);
        logMessage("Final list of elements excluded from the response: "
                + responseElementMaskList);
        
        logMessage("Looking up for " + DO_NOT_LOG + " property in "
                + MIDDLEWARE_PROPERTIES);
		String do_not_log = ConfigUtility.getProperty(DO_NOT_LOG);
		if(do_not_log != null){
			logMessage("SUCCESSFULLY found" + DO_NOT_LOG + " property in "
					+ MiddlewareValidationListener.MIDDLEWARE_PROPERTIES
					+ " with value " + do_not_log);
			// split keeps empty entries between commas, so "a,,b" adds "a", "" and "b", and none
			// are trimmed.
			String[] doNotLogArray = do_not_log.split(",");
			if (doNotLogArray != null && doNotLogArray.length > 0) {
				for (int i = 0; i < doNotLogArray.length; i++) {
					doNotLogList.add(doNotLogArray[i]);
				}
			}
		} else {
			logMessage("Unable to find the property " + DO_NOT_LOG + " in "
					+ MIDDLEWARE_PROPERTIES);
		}
      //jsonarraysupport flag
		logMessage("Looking up for " + IS_JSON_ARRAY_SUPPORT + " property in "
				+ MIDDLEWARE_PROPERTIES);
		// Boolean.parseBoolean turns any value other than "true", ignoring case, into false.
		if (ConfigUtility.getProperty(IS_JSON_ARRAY_SUPPORT) != null) {
			setJSONArraySupport(Boolean.parseBoolean(ConfigUtility
					.getProperty(IS_JSON_ARRAY_SUPPORT)));
		} else {
			logMessage("Unable to find the property " + IS_JSON_ARRAY_SUPPORT
					+ " in " + MIDDLEWARE_PROPERTIES);
			setJSONArraySupport(false);
		}

        String log_specific_param = null;
		logMessage("Looking up for " + LOG_SPECIFIC_PARAMETER_REQUEST + " property in "
                + MIDDLEWARE_PROPERTIES);
		log_specific_param = ConfigUtility
				.getProperty(LOG_SPECIFIC_PARAMETER_REQUEST);
		if (!StringUtils.isBlank(log_specific_param)) {
			logMessage("SUCCESSFULLY found"
                    + LOG_SPECIFIC_PARAMETER_REQUEST
                    + " property in "
					+ MiddlewareValidationListener.MIDDLEWARE_PROPERTIES
					+ " with value " + log_specific_param);

            // The parts are not trimmed: "X-Id, X-Trace" gives "X-Id" and " X-Trace".
            logSpecificParamRequest = log_specific_param.split(",");
		} else {
            logMessage("Unable to find the property "
                    + LOG_SPECIFIC_PARAMETER_REQUEST + " in "
					+ MIDDLEWARE_PROPERTIES);
		}

		logMessage("Looking up for " + LOG_SPECIFIC_PARAMETER_RESPONSE + " property in "
                + MIDDLEWARE_PROPERTIES);
		log_specific_param = ConfigUtility
				.getProperty(LOG_SPECIFIC_PARAMETER_RESPONSE);
		if (!StringUtils.isBlank(log_specific_param)) {
			logMessage("SUCCESSFULLY found"
                    + LOG_SPECIFIC_PARAMETER_RESPONSE
                    + " property in "
					+ MiddlewareValidationListener.MIDDLEWARE_PROPERTIES
					+ " with value " + log_specific_param);

            logSpecificParamResponse = log_specific_param.split(",");
		} else {
            logMessage("Unable to find the property "
                    + LOG_SPECIFIC_PARAMETER_RESPONSE + " in "
					+ MIDDLEWARE_PROPERTIES);
		}

		logMessage("Looking up for " + LOG_SPECIFIC_PARAMETER_SESSION + " property in "
                + MIDDLEWARE_PROPERTIES);
		log_specific_param = ConfigUtility
				.getProperty(LOG_SPECIFIC_PARAMETER_SESSION);
		if (!StringUtils.isBlank(log_specific_param)) {
			logMessage("SUCCESSFULLY found"
                    + LOG_SPECIFIC_PARAMETER_SESSION
                    + " property in "
					+ MiddlewareValidationListener.MIDDLEWARE_PROPERTIES
					+ " with value " + log_specific_param);

            logSpecificParamSession = log_specific_param.split(",");
		} else {
            logMessage("Unable to find the property "
                    + LOG_SPECIFIC_PARAMETER_SESSION + " in "
					+ MIDDLEWARE_PROPERTIES);
		}
		
		propertyValue = ConfigUtility.getProperty("log.description.error");
		// Only a present key changes logDescError; when it is absent the field keeps its current
		// value.
		if (propertyValue != null) {
			logMessage("SUCCESSFULLY found log.description.error property in " + MiddlewareValidationListener.MIDDLEWARE_PROPERTIES);
			logDescError = Boolean.parseBoolean(propertyValue);
		} else {
			logMessage("Unable to find property log.description.error. Defaulting this value to true");
		}
		
		propertyValue = ConfigUtility.getProperty("ndc.delimiter");
		if (propertyValue != null) {
			NDCdelimiter = propertyValue;
			logMessage("SUCCESSFULLY found ndc.delimiter property in " + MiddlewareValidationListener.MIDDLEWARE_PROPERTIES+ " with value "+ NDCdelimiter);
		} else {
			logMessage("Unable to find property ndc.delimiter . Defaulting this value to \\n");
		}

		propertyValue = ConfigUtility.getProperty("mask.trace");
		if(propertyValue !=null )
		{
			logMessage("Found value of mask.logs successfully with value "+propertyValue);
			// Boolean.valueOf gives true only for "true", ignoring case.
			maskTrace = Boolean.valueOf(propertyValue);
		}else
		{
			logMessage("Unable to find value mask.logs. Defaulting the value to false");
			maskTrace = false;
		}
		
		propertyValue = ConfigUtility.getProperty("mbeans.instantiation");
		if(propertyValue == null || propertyValue.length() == 0){
			logMessage("Unable to find property mbeans.instantiation. Defaulting to FALSE");
			beansInstantiated = false;
		}
		else{
			logMessage("Found property mbeans.instantiation successfully with value :" +  propertyValue );
			beansInstantiated = Boolean.valueOf(propertyValue);
		}
		
		// Only set when memcache is enabled; otherwise the field keeps its current value, false at
		// first.
		if (isMemCacheEnabled) {
			propertyValue = ConfigUtility.getProperty("send.default.user.agent");
			if (propertyValue == null || propertyValue.length() == 0) {
				logMessage("Unable to find value send.default.user.agent. Defaulting the value to false");
				sendDefaultUserAgent = false;
			} else {
				logMessage("Successfully found send.default.user.agent value in the middleware.properties file.");
				sendDefaultUserAgent = Boolean.parseBoolean(ConfigUtility.getProperty("send.default.user.agent"));
			}
		}
		
		// An empty or missing fileupload.dir falls back to the JVM temporary directory.
		propertyValue = ConfigUtility.getProperty(FILE_UPLOAD_DIR);
		if (propertyValue == null || propertyValue.length() == 0) {
			logMessage("Unable to find " + FILE_UPLOAD_DIR + " property, file uploads will be written to System TEMP directory.");
			fileUploadDir = System.getProperty("java.io.tmpdir");
		} else {
			logMessage("Successfully found " + FILE_UPLOAD_DIR + " property.");
			fileUploadDir = propertyValue;
		}

		// Runs after fileUploadDir is resolved so the factory's repository is that directory.
		initializeFileItemFactory(servletContext, fileUploadDir);
		
		//Registering the JMX bean
		if(beansInstantiated){
			try {
				// A second registration under the same ObjectName in one JVM throws
				// InstanceAlreadyExistsException, which the generic handler prints.
				MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
				ObjectName activeServiceCount = new ObjectName("com.solvavo.middleware.jmx.mbeans:type=ActiveServiceCount");
				ActiveServiceCount svcCount = new ActiveServiceCount();
				mbs.registerMBean(svcCount, activeServiceCount);
			} catch (MalformedObjectNameException e) {
				System.out.println("Exception caught while registering mbean.Message:" + e.getMessage());
			} catch (Exception e) {
				System.out.println("Exception caught while registering mbean.Message:" + e.getMessage());
			}
		}
		
		// Provide option to choose cache-id transport
		if (isMemCacheEnabled) {
			propertyValue = ConfigUtility.getProperty(CACHEID_TRANSPORT);
			if (propertyValue != null && propertyValue.length() != 0) {
				try {
					// An invalid name is logged and the mode keeps its earlier value, PARAM_ONLY
					// at first.
					cacheIdTransportMode = CACHEID_TRANSPORT_MODE.valueOf(propertyValue);
				} catch (Exception exp) {
					logMessage("Incorrect value specified for the property " + CACHEID_TRANSPORT + " valid values are: "
							+ "" + CACHEID_TRANSPORT_MODE.COOKIE_ONLY + " or " + CACHEID_TRANSPORT_MODE.PARAM_ONLY + " or " + CACHEID_TRANSPORT_MODE.EITHER);
				}
			}
			propertyValue = ConfigUtility.getProperty(IS_CACHEID_COOKIE_SECURE);
			if ((propertyValue != null) && (propertyValue.length() != 0))
				isCacheIdCookieSecure = Boolean.parseBoolean(propertyValue);
		}
		
        if (!MiddlewareValidationListener.isCloudSupport) {
            // Runs only outside cloud mode; the recurring license job starts only when the check
            // passes and memcache is enabled.
            if (LicenseCheckTask.validateLicense()) {
				logMessage("Verified the license successfully.");
				MiddlewareValidationListener.setValidLicense(true);
                if (isMemCacheEnabled){
                    LicenseCheckTask.LicenseCheckJob();
                }
			}
			else {
                logMessage("FATAL: Unable to verify the license. Please check the license or contact your System Administrator.");
				MiddlewareValidationListener.setValidLicense(false);
			}
		}
		
		logMessage("********Validating ssl information BEGIN **************************** ");
		String javaHome = System.getProperty(JAVA_HOME);
		logMessage("SUCCESSFULLY found Java Home = " + javaHome);
		// With java.home "/usr/jdk" on a "/" system this is "/usr/jdk/lib/security/cacerts".
		String cacertsPath = javaHome+FILE_SEPARATOR+CACERTS_PATH;
		String trustStorePath =  ConfigUtility.getProperty(SSL_TRUST_STORE);
		String keyStorePath = ConfigUtility.getProperty(SSL_KEY_STORE);
		
		if ((trustStorePath != null) && (trustStorePath.trim().length() < 1)) {
			logMessage("WARN :: "+SSL_TRUST_STORE+" is empty in " + MIDDLEWARE_PROPERTIES);
		}
		
		
		// An exact string comparison: a trailing space or different separators in ssl.trustStore
		// count as a mismatch and are only logged as a warning.
		if((cacertsPath !=null) && (cacertsPath.equals(trustStorePath))) {
			logMessage("SUCCESSFULLY validated trustStore path with java cacerts path "+cacertsPath);
			File cacertspath = new File(trustStorePath);
			if(cacertspath.exists()) {
				logMessage("SUCCESSFULLY "+SSL_TRUST_STORE+" path matched with JVM cacerts path "+trustStorePath);
			} else {
				logMessage("WARN :: JVM cacerts file doesn't exists in "+trustStorePath+" please define correct "+SSL_TRUST_STORE+" in " + MIDDLEWARE_PROPERTIES);
			}
		} else {
			logMessage("WARN:: trustStore path is "+trustStorePath+" is not matched with JVM cacerts path "+cacertsPath+" in "+MIDDLEWARE_PROPERTIES);
		}
		

		if ((keyStorePath != null) && (keyStorePath.trim().length() < 1)) {
			logMessage("WARN :: "+SSL_KEY_STORE+" is empty in " + MIDDLEWARE_PROPERTIES);
		} else {
			logMessage("SUCCESSFULLY found keyStore path = " + keyStorePath);
		}
		
		if((cacertsPath != null) && (cacertsPath.equals(keyStorePath))) {
			logMessage("SUCCESSFULLY validated keyStore path with java cacerts path ");
			//check for file exists
			File cacertspath = new File(keyStorePath);
			if(cacertspath.exists()) {
				logMessage("SUCCESSFULLY "+SSL_TRUST_STORE+" path matched with JVM cacerts path "+keyStorePath);
			} else {
				logMessage("WARN :: JVM cacerts file doesn't exists in "+keyStorePath+" please define correct "+SSL_TRUST_STORE+" in " + MIDDLEWARE_PROPERTIES);
			}
		} else {
			logMessage("WARN :: keyStore path "+keyStorePath+" is not matched with JVM cacerts path "+cacertsPath+" in "+MIDDLEWARE_PROPERTIES);
		}
		
		String sslalgorithm= ConfigUtility.getProperty("ssl.algorithm");
		if (ConfigUtility.getProperty("ssl.algorithm")!=null) {
			logMessage("SUCCESSFULLY found ssl algorithm " + sslalgorithm);
			// After trimming, only "TLS" or "SSLv3" pass, and the match is case-sensitive, so
			// "tls" is reported.
			if(!ConfigUtility.getProperty("ssl.algorithm").trim().equals("TLS")&&!ConfigUtility.getProperty("ssl.algorithm").trim().equals("SSLv3"))
			{
				logMessage("FATAL ERROR :: please define correct ssl.algorithm property in"+MIDDLEWARE_PROPERTIES);
							}
		} else {
			logMessage("Unable to find the property ssl.algorithm in "
					+ MIDDLEWARE_PROPERTIES);
		}
		logMessage("********Validating ssl information END **************************** ");
		
		if (MiddlewareValidationListener.isCloudSupport) {
			logMessage("Kony Middleware Support environment "
					+ MiddlewareValidationListener.isCloudSupport);

			// Set to "true" just before the test, so in cloud mode reports are switched on and the
			// CloudUtils.getSQSInstance result is logged.
			IS_REPORT_SUPPORT = "true";
			if ((IS_REPORT_SUPPORT != null)
					&& (IS_REPORT_SUPPORT.equalsIgnoreCase("yes") || IS_REPORT_SUPPORT
							.equalsIgnoreCase("true"))) {
				MiddlewareValidationListener.setKonyReport(true);
				if (CloudUtils.getSQSInstance() != null) {
					logMessage("SUCCESSFULLY Validated SQS Credentilas for reports ");
				} else {
					logMessage("FAILED to validate SQS Details, Please check AWS_ACCESS_KEY_ID and AWS_SECRET_KEY details in system property");
				}
			}

			logMessage("Kony Cloud Reports Support environment "
					+ MiddlewareValidationListener.isKonyReport());

		}
        // Initializing Timer Task
        if (MiddlewareDbManager.getAdminDataSource() != null) {
			try {
				logMessage("Scheduling Timer");
				// Each timer gets its own TimerProperties and EnvironmentConfigBean built from the
				// resolved home and the admin datasource.
				TimerProperties timerProperties = new TimerProperties(
						MIDDLEWARE_HOME);
				EnvironmentConfigBean ecb = new EnvironmentConfigBean(
						MiddlewareDbManager.getAdminDataSource(),
						ServiceType.INTEGRATION);
				KonyTimerScheduler scheduler = KonyTimerScheduler.getInstance();
				if (scheduler != null) {
                    // The timer is named after the context path, for example "/middleware";
                    // contextDestroyed stops it by that same name.
                    String timerName = contextEvent.getServletContext()
							.getContextPath();
					scheduler.scheduleTimer(timerName,
							new KonyIntegrationServiceTimerImpl(
									timerProperties, ecb));
					logMessage("SUCCESSFULLY started the Kony Timer Scheduler :"
							+ timerName);
				} else {
					logMessage("FATAL ERROR :: please check the Kony Timer Scheduler Settings");
				}
				TimerProperties timerProperties1 = new TimerProperties(
						MIDDLEWARE_HOME);
				EnvironmentConfigBean ecb1 = new EnvironmentConfigBean(
						MiddlewareDbManager.getAdminDataSource(),
						ServiceType.INTEGRATION);
				KonyTimerScheduler scheduler1 = KonyTimerScheduler.getInstance();
				// This tests the first scheduler reference, not scheduler1. The logger timer is
				// stopped in contextDestroyed.
				if (scheduler != null) {
					// contextDestroyed stops this timer by this exact name.
					String timerName = "LoggerTimer";
					scheduler1.scheduleTimer(timerName, new KonyLoggerTimerImpl(
						timerProperties1,ecb1));
					logMessage("SUCCESSFULLY started the Kony Timer Scheduler :"
							+ timerName);
				} else {
					logMessage("FATAL ERROR :: please check the Kony Timer Scheduler Settings");
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		// Initialized last, after all checks; contextDestroyed calls ConnectorUtils.shutdown.
		ConnectorUtils.initialize();
		logMessage("COMPLETED validation of middleware installation");
	}

	/**
	 * Returns PARAM_ONLY unless startup read a valid cacheid.transport while memcache was enabled.
	 */
	public static CACHEID_TRANSPORT_MODE getCacheIdTransportMode() {
		return cacheIdTransportMode;
	}
	
	public static boolean isCacheIdCookieSecure() {
		return isCacheIdCookieSecure;
	}
	
	/**
	 * Reflects mbeans.instantiation as read at startup, or a later setBeansInstantiated call.
	 */
	public static boolean isBeansInstantiated() {
		return beansInstantiated;
	}
	
	public static void setBeansInstantiated(boolean beansInstantiated) {
		MiddlewareValidationListener.beansInstantiated = beansInstantiated;
	}
	
	/**
	 * False until a non-cloud startup passes the license check.
	 */
	public static boolean isValidLicense() {
		return validLicense;
	}

	public static void setValidLicense(boolean validLicense) {
		MiddlewareValidationListener.validLicense = validLicense;
	}

	/**
	 * Null before contextInitialized has run; afterwards it is the factory shared by all upload
	 * handling that calls this.
	 */
	public static DiskFileItemFactory getFileItemFactory() {
		return fileItemFactory;
	}

	public static String getFileUploadDir() {
		return fileUploadDir;
	}

	/**
	 * Shutdown order: drivers loaded by this application are deregistered, the class loader
	 * factory is cleared, the shared context is closed, then license checks, connectors, memcache,
	 * timers and cloud clients are stopped.
	 */
	public void contextDestroyed(ServletContextEvent contextEvent) {
		unregisterDriverManager();
        MiddlewareClassloaderFactory.clear();
		// Memcache shutdown depends on memcache.cluster being present, not on the environment flag
		// used at startup.
		boolean isMemCacheEnabled = (ConfigUtility.hasProperty(MEMCACHE_CLUSTER));
		if (context != null) {
			try {
				context.close();
			} catch (NamingException e) {
				logMessage("Exception encountered while closing the context");
			}
		}
		// Matches startup, where the license check runs only outside cloud mode.
		if (!MiddlewareValidationListener.isCloudSupport) {
			LicenseCheckTask.stop();
		}
		ConnectorUtils.shutdown();
		if (isMemCacheEnabled) {
			try {
				MemCacheWrapper memCacheWrapper = MemCacheWrapper
						.getInstance();
				if( memCacheWrapper != null){
					memCacheWrapper.shutdown();
				}
			} catch (Exception ex) {
				logMessage("exception encountered while closing the memcache connection"+ex);
			}
		}
        // Stopping timer for this application
		if (MiddlewareDbManager.getAdminDataSource() != null && KonyTimerScheduler.getInstance() != null) {
            String timerName = contextEvent.getServletContext().getContextPath();
			KonyTimerScheduler.getInstance().stopTimer(timerName);
			KonyTimerScheduler.getInstance().stopTimer("LoggerTimer");
		}
		// Any failure while shutting down the cloud clients is swallowed so contextDestroyed can
		// finish.
		if (MiddlewareValidationListener.isCloudSupport) {
			try {
				CloudUtils.shutdownSQSClient();
				CloudUtils.shutdownS3Client();
			} catch (Exception exp) {
				// ignore
			}
		}

	}
	
	/**
	 * Builds a new factory each time and attaches the FileCleaningTracker that FileCleanerCleanup
	 * keeps in the servlet context.
	 */
	private static void initializeFileItemFactory(ServletContext servletContext, String repository){
		FileCleaningTracker fileCleaningTracker = FileCleanerCleanup.getFileCleaningTracker(servletContext);
		fileItemFactory = new DiskFileItemFactory();
		// With a null repository the factory keeps the library's default temporary location.
		if(repository != null){
			fileItemFactory.setRepository(new File(repository));
		}
		fileItemFactory.setFileCleaningTracker(fileCleaningTracker);
	}

	/**
	 * Prints to standard out, not through the log4j logger.
	 */
	private static void logMessage(String message) {
		System.out.println(message);
	}

	/**
	 * Synchronized so concurrent callers create at most one context. If construction throws
	 * NamingException, the error is logged and null is returned.
	 */
	public static synchronized InitialContext getInitialContext()  {
		if (context == null)
			try {
				context = new InitialContext();
			} catch (NamingException ne) {
				logMessage("FATAL ERROR : Error while building the Initial Context: "
						+ ne.getMessage());
			}
		return context;
	}

	/**
	 * Holds the resolved home after startup, or the raw system property value before it.
	 */
	public static String getMIDDLEWARE_HOME() {
		return MIDDLEWARE_HOME;
	}
	
	public static String getMIDDLEWARE_PROPERTIES() {
		return MIDDLEWARE_PROPERTIES;
	}

	/**
	 * Before startup this returns the class-load default built from middleware.home.
	 */
	public static String getMIDDLEWARE_LOG4J_PROPERTIES() {
		return MIDDLEWARE_LOG4J_PROPERTIES;
	}

	public static void setMIDDLEWARE_LOG4J_PROPERTIES(
			String log4jProperties) {
		MIDDLEWARE_LOG4J_PROPERTIES = log4jProperties;
	}

	/**
	 * Returns the live list, so changes made by a caller are seen by every other reader.
	 */
	public static List<String> getResponseElementMaskList() {
		return responseElementMaskList;
	}

	/**
	 * Returns the live list of request keys that startup filled from both exclude sources.
	 */
	public static ArrayList<String> getKeyList() {
		return keyList;
	}

    /**
     * Returns the live list, including any empty entries taken from the do.not.log value.
     */
    public static ArrayList<String> getDoNotLogList() {
        return doNotLogList;
	}
    
    /**
     * These three array getters return null when the matching property was blank or missing at
     * startup.
     */
    public static String[] getLogSpecificParamRequest() {
        return logSpecificParamRequest;
    }

    public static String[] getLogSpecificParamResponse() {
        return logSpecificParamResponse;
    }

    public static String[] getLogSpecificParamSession() {
        return logSpecificParamSession;
    }

    public static String getNDCdelimiter() {
        return NDCdelimiter;
    }

    public static boolean isLogDescError() {
        return logDescError;
    }

	/**
	 * Replaces the home that the paths built later in contextInitialized depend on; paths already
	 * built are not rebuilt.
	 */
	public static void setMIDDLEWARE_HOME(String middleware_home) {
		MIDDLEWARE_HOME = middleware_home;
	}
	
    public static void setMIDDLEWARE_PROPERTIES(String middleware_properties) {
        MIDDLEWARE_PROPERTIES = middleware_properties;
    }
    
    public static boolean isMaskTrace() {
		return maskTrace;
	}

	public static boolean isSendDefaultUserAgent() {
		return sendDefaultUserAgent;
	}

    /**
     * True once any initialization in this class loader has detected cloud mode.
     */
    public static boolean isCloudSupport() {
        return isCloudSupport;
    }

    public static void setCloudSupport(boolean isCloudSupport) {
        MiddlewareValidationListener.isCloudSupport = isCloudSupport;
    }

    public static boolean isKonyReport() {
        return isKonyReport;
    }

    public static void setKonyReport(boolean isKonyReport) {
        MiddlewareValidationListener.isKonyReport = isKonyReport;
    }

    public static String getContextpathORappId() {
        return contextpathORappId;
    }

    public static void setContextpathORappId(String contextpathORappId) {
        MiddlewareValidationListener.contextpathORappId = contextpathORappId;
    }
	
    public static String getLoadKonyDeviceDBdataSource() {
        return loadKonyDeviceDBdataSource;
    }

    /**
     * Startup sets this to null when the device datasource lookup returns a null object.
     */
    public static void setLoadKonyDeviceDBdataSource(String loadKonyDeviceDBdataSource) {
        MiddlewareValidationListener.loadKonyDeviceDBdataSource = loadKonyDeviceDBdataSource;
    }

    public static String getValidateKonyDeviceId() {
        return validateKonyDeviceId;
    }

    public static void setValidateKonyDeviceId(String validateKonyDeviceId) {
        MiddlewareValidationListener.validateKonyDeviceId = validateKonyDeviceId;
    }

    /**
     * Deregisters only drivers whose class was loaded by this application's class loader; drivers
     * loaded by other loaders stay registered.
     */
    public void unregisterDriverManager() {
        logMessage("unregistering driver");
        ClassLoader applicationClassLoader = getClass().getClassLoader();
        for (Enumeration<Driver> driverEnumeration = DriverManager.getDrivers(); driverEnumeration.hasMoreElements();) {
            Driver driver = driverEnumeration.nextElement();
            ClassLoader driverClassLoader = driver.getClass().getClassLoader();
            // A driver class with a null class loader comes from the bootstrap loader and is
            // skipped.
            if ((driverClassLoader != null) && (driverClassLoader.equals(applicationClassLoader))) {
                try {
                    DriverManager.deregisterDriver(driver);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        logMessage("successfully unregistered the driver");
    }

	/**
	 * Reflects jsonArraySupport as parsed at startup; it is false when the key is missing.
	 */
	public static boolean isJSONArraySupport() {
		return isJSONArraySupport;
	}

	public static void setJSONArraySupport(boolean isJSONArraySupport) {
		MiddlewareValidationListener.isJSONArraySupport = isJSONArraySupport;
	}
}
