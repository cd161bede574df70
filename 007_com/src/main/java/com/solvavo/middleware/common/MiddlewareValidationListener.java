/*
 * Runs once when the web application starts and stops, and prepares and checks the middleware
 * runtime. On start it works out the home folder and logging config path from system properties,
 * init parameters and cloud flags, loads properties through the environment, and sets up class
 * loading. It then checks each required property, file and datasource, and writes a success,
 * warning or FATAL line to standard output for each one. Its results go into static fields that
 * other code reads through the static getters. On shutdown it releases drivers, connections,
 * caches, timers and cloud clients.
 */
package com.solvavo.middleware.common;

import com.wellato.api.gateway.util.ServiceType;
import com.solvavo.devicecentral.client.ClientAPI;
import com.solvavo.middleware.cache.MemCacheWrapper;
import com.solvavo.middleware.classloader.MiddlewareClassloaderFactory;
import com.solvavo.middleware.classloader.MiddlwareClassloader;
import com.solvavo.middleware.cloud.CloudUtils;
import com.solvavo.middleware.common.handler.MVLHandler;
import com.solvavo.middleware.connectors.ConnectorUtils;
import com.solvavo.middleware.environment.EnvironmentConfigBean;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.environment.MiddlewareDbManager;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.jmx.mbeans.ActiveServiceCount;
import com.solvavo.middleware.registry.impl.KonyAppCache;
import com.solvavo.middleware.service.DbTimerCacheUpdateServiceImpl;
import com.solvavo.middleware.timer.KonyIntegrationServiceTimerImpl;
import com.solvavo.middleware.timer.KonyTimerScheduler;
import com.solvavo.middleware.timer.TimerProperties;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.LoggerUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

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
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Holds no instance state. Every setting it resolves lives in static fields, so values set during
 * contextInitialized are visible through the static getters to the rest of the application.
 */
public class MiddlewareValidationListener implements ServletContextListener
{
	private static final Logger	LOGGER								= Logger.getLogger(MiddlewareValidationListener.class);
	
	// transport modes for Cache Identifier
	public enum CACHEID_TRANSPORT_MODE	{
		/**
		 * Chosen from the cacheid.transport property through Enum.valueOf, so the property must
		 * match one of these names exactly, including case.
		 */
		PARAM_ONLY, COOKIE_ONLY, EITHER
	};
	
	/**
	 * Seeded from the middleware.home system property when the class loads, then replaced in
	 * contextInitialized by the home actually resolved there. If the property is unset, this
	 * starts as null.
	 */
	public static String		MIDDLEWARE_HOME			= System.getProperty("middleware.home");
	/**
	 * Computed when the class loads from the first value of MIDDLEWARE_HOME. If middleware.home is
	 * unset, Java string concatenation turns the null into the text "null", giving
	 * "null/middleware/...". contextInitialized overwrites it.
	 */
	private static String		MIDDLEWARE_LOG4J_PROPERTIES	= MIDDLEWARE_HOME + "/middleware/middleware-bootconfig/" + "middleware-log4j2.xml";
	private static String		MIDDLEWARE_PROPERTIES	= MIDDLEWARE_HOME + "/middleware/middleware-bootconfig/" + "middleware.properties";
	/**
	 * Request keys to exclude, filled by populateExcludeList. The getter returns this same mutable
	 * set, not a copy.
	 */
	private static final Set<String> KEY_LIST				= new HashSet<String>();
	/**
	 * Response element names to mask, stored without their angle brackets. populateExcludeList
	 * adds an entry here only when a key has the form <name>.
	 */
	private static final Set<String> RESPONSE_ELEMENT_MASK_LIST = new HashSet<String>();
	/**
	 * This set and the three after it are filled once from comma-separated properties by
	 * splitAndRemoveBlank. Their getters hand out the live HashSet.
	 */
	private static final Set<String> DO_NOT_LOG_LIST		= new HashSet<String>();
	private static final Set<String> LOG_SPECIFIC_PARAM_REQUEST = new HashSet<String>();
	private static final Set<String> LOG_SPECIFIC_PARAM_RESPONSE= new HashSet<String>();
	private static final Set<String> LOG_SPECIFIC_PARAM_SESSION = new HashSet<String>();
	
	
	/**
	 * Defaults to a newline. It is replaced only when the ndc.delimiter property is present.
	 */
	private static String		NDCdelimiter			= "\n";
	private static boolean		logDescError			= true;
	private static boolean		maskTrace				= false;
	/**
	 * Set from mbeans.instantiation. When true, the ActiveServiceCount MBean is registered during
	 * startup.
	 */
	private static boolean		beansInstantiated		= false;
	private static boolean		validLicense			= false;
	/**
	 * Created lazily by getInitialContext and closed in contextDestroyed.
	 */
	private static InitialContext 	context				= null;
	private static boolean		sendDefaultUserAgent	= false;
	/**
	 * Stays PARAM_ONLY unless memcache is enabled and cacheid.transport names a valid constant.
	 */
	private static CACHEID_TRANSPORT_MODE cacheIdTransportMode = CACHEID_TRANSPORT_MODE.PARAM_ONLY;
	private static boolean      isCacheIdCookieSecure	= false;
	private static DiskFileItemFactory fileItemFactory	= null;
	private static String					fileUploadDir = null;							
	/**
	 * Can be true before startup, through setCloudSupport. The cloud-mode branch reads it to
	 * choose between the repository-selector paths and the self-contained WEB-INF layout.
	 */
	private static boolean isCloudSupport = false;
	private static String contextpathORappId = null;
	/**
	 * Starts as the string "true". It becomes null when the JNDI lookup of the device datasource
	 * returns null.
	 */
	private static String loadKonyDeviceDBdataSource = "true";
	private static String validateKonyDeviceId =  null;
	private static boolean isJSONArraySupport = false;
	/**
	 * Stays null until initMigrationProperties finds at least one .properties file in the
	 * migration folder.
	 */
	private static Properties migrationProperties=null; 
	/**
	 * Public flag that stops the Log4j config from being loaded a second time if it was already
	 * loaded elsewhere.
	 */
	public static boolean isLog4jPropertiesLoaded = false;
	
	/* (non-Javadoc)
	 * The validation works in the context initialized method
	 * @see javax.servlet.ServletContextListener#contextInitialized(javax.servlet.ServletContextEvent)
	 */
	@Override
	public void contextInitialized( ServletContextEvent contextEvent )
	{
	    // Work on locals first and publish them to the static fields only after all branches have
	    // chosen a home and a logging config.
	    String middlewareHome = MIDDLEWARE_HOME;
		String middlewareLog4jProps = null;
		String middlewareProps = null;
		boolean isImplicitMWHome = false;

		logMessage(Calendar.getInstance().getTime().toString());

		ServletContext servletContext = contextEvent.getServletContext();
		String region = servletContext.getInitParameter("region");
	
		// A region init parameter overrides everything else. The home becomes
		// <middleware.home>/<region>, and the cloud and self-contained checks below are skipped.
		if(region != null) {
			logMessage("Obtained the region as :" + region);
			middlewareHome = System.getProperty("middleware.home")+"/"+region;
			middlewareLog4jProps = middlewareHome + "/middleware/middleware-bootconfig/" + "middleware-log4j2.xml";
		} else {
		  	// middleware.log4j.dir is joined directly to the file name, so its value must end with
		  	// a path separator. For example, "/opt/logs/" gives "/opt/logs/middleware-log4j2.xml".
		  	middlewareLog4jProps = System.getProperty("middleware.log4j.dir", middlewareHome + "/middleware/middleware-bootconfig/") + "middleware-log4j2.xml";
		  	
		  	String cloudModeValue = System.getProperty("CLOUD_MODE");
			// CLOUD_MODE counts as on for "true" or "yes" in any letter case. Any other value, or
			// none, takes the non-cloud path.
			if(("true".equalsIgnoreCase(cloudModeValue)) || ("yes".equalsIgnoreCase(cloudModeValue))) {
			
				//cloud mode is set to true,therefore use cloud properties
				if(isCloudSupport) {
					middlewareHome = LoggingAppRepositorySelector.getCloudMiddlewareHome();
					middlewareLog4jProps = LoggingAppRepositorySelector.getCloudLog4jProperties();
				} else {
					// Cloud Mode and Self Contained Service 
					middlewareHome = servletContext.getRealPath("/WEB-INF"); 
					middlewareLog4jProps = middlewareHome + "/middleware/middleware-bootconfig/" + "cloud-middleware-log4j2.xml";
					isCloudSupport = true; 
				}
			} else {
				// When no home was given, fall back to WEB-INF and prefer
				// cloud-middleware-log4j2.xml. Use middleware-log4j2.xml only if the cloud file
				// does not exist.
				if (StringUtils.isBlank(middlewareHome)) {
					try {
						// middleware_home not provided and setting by itself
						middlewareHome = servletContext.getRealPath("/WEB-INF");
						// Remembered so that a missing properties file is reported against the
						// servlet context name rather than a file path.
						isImplicitMWHome = true;
						System.out.println("Self content folder exists and setting middleware home as " + middlewareHome);
						middlewareLog4jProps = middlewareHome + "/middleware/middleware-bootconfig/" + "cloud-middleware-log4j2.xml";
						File logFile = new File(middlewareLog4jProps);
						if (!logFile.exists()) {
							middlewareLog4jProps = middlewareHome + "/middleware/middleware-bootconfig/" + "middleware-log4j2.xml";
						}
					} catch (Exception e) {
						System.out.println("Exception while setting middleware home " + e);
					}
				}
			}
			
			logMessage("Starting the validation of middleware environment");

			// Only logs. Startup goes on with a blank home, and later paths are built from it
			// anyway.
			if (StringUtils.isBlank(middlewareHome)) {
				logMessage("FATAL ERROR : Could not read the middleware.home system property. Please verify if the -Dmiddleware.home property is properly setup before the server is started.");
			}
		}
		// In every branch, middleware.properties is expected under
		// <home>/middleware/middleware-bootconfig/.
		middlewareProps = middlewareHome + "/middleware/middleware-bootconfig/" + "middleware.properties";
		
		logMessage("Looking up for middleware.properties at " + middlewareProps);

		File props = new File(middlewareProps);
		// Needs both existence and read permission. A missing or unreadable file is only logged,
		// and startup continues.
		if( props.exists() && props.canRead() )
		{
			logMessage("Successfully validated the availability the middleware.properties at " + middlewareProps);
		}
		else
		{
			if (isImplicitMWHome) {
				logMessage("FATAL ERROR : Unable to locate the file middleware.properties in the "+ servletContext.getServletContextName() + " . Please make sure its available and readable");
			} else {
				logMessage("FATAL ERROR : Unable to locate the file " + middlewareProps + " . Please make sure its available and readable");
			}
		}

	
		// Published here so that later steps reach the resolved paths through the static fields,
		// including the controller, XSS, app-registry, timer and migration paths below.
		MIDDLEWARE_HOME = middlewareHome;
		MIDDLEWARE_LOG4J_PROPERTIES = middlewareLog4jProps;
		MIDDLEWARE_PROPERTIES = middlewareProps;

		//Set Console related properties
		ConfigUtility.loadServerConsoleProperties();
	
		// A non-null admin datasource selects the database-backed mode. The same check later
		// decides how classes are loaded and whether the timer is scheduled.
		DataSource dataSource = MiddlewareDbManager.getAdminDataSource();
		EnvironmentConfigBean configBean = new EnvironmentConfigBean(dataSource, ServiceType.INTEGRATION);
		logMessage("Initializing environment and loading middleware properties");
		// Builds the shared environment and loads the properties. The size check just below and
		// every getProperty call after it depend on this call having run.
		EnvironmentFactory.getEnvironmentInstance(configBean);
		
		if( ConfigUtility.getAllProperties().size() == 0 )
		{
			logMessage("FATAL ERROR : middleware properties is not loaded properly.");
		}
		
		// Loads the Log4j config only if nothing has loaded it yet, then sets the flag so it is
		// loaded once per JVM.
		if(!isLog4jPropertiesLoaded)
		{
			LoggerUtility.loadLog4jProperties(middlewareLog4jProps, true);
			isLog4jPropertiesLoaded = true;
		}		

		// initializing common class loader
		MiddlwareClassloader classLoader = MiddlewareClassloaderFactory.getClassLoader();
		try {
			// In database mode, the default jar folder is cleared, jars are copied out from the
			// database with a null first argument, and then loaded. In other modes, load(null) is
			// called directly.
			if (dataSource != null) {
				// kore mode, clean up default class loader directory if exists
				classLoader.cleanDefalutjarsPath();

				// creating or copying jars to "default" directory
				DbTimerCacheUpdateServiceImpl mobileFabricService = new DbTimerCacheUpdateServiceImpl();
				mobileFabricService.copyJarsToFileSystem(null, classLoader.getDefaultJarLocation());

				// load jars in default class loader
				classLoader.load();
			} else {
				// Standalone Mode (self content) or Cloud Mode
				classLoader.load(null);
			}
		} catch (MiddlewareException ex) {
			// Class-loading failures are logged and swallowed, so the rest of startup still runs.
			logMessage("Class loading error: Error while loading custom class loader."+ ex.getRootException().getMessage());
		} catch (Exception ex) {
			logMessage("Class loading error: Internal error occured " + ex.getMessage());
		}
		
		if( EnvironmentFactory.getEnvironment().getQueueService() != null) {
			logMessage("JMSLogService/SQSLogService initialization is successful");
		}
		
		// Applications are loaded into the cache before any per-property checks, and the
		// isMemCacheEnabled value read next controls several blocks below.
		EnvironmentFactory.getEnvironment().loadAllApplicationsToCache();
		
		boolean isMemCacheEnabled = EnvironmentFactory.getEnvironment().isMemCacheEnabled();
		
		// Defaults to "true", so the JNDI datasource check runs unless it is turned off
		// explicitly.
		String jndiValidationProp = ConfigUtility.getProperty("jndi.validation", "true");
		
		logMessage("jndi.validation property value in middleware.properties : " + jndiValidationProp);
		
		if ("true".equalsIgnoreCase(jndiValidationProp)){
			String deviceDBDatasource = ConfigUtility.getProperty("konycentral.datasource");
			logMessage("konycentral.datasource is " + deviceDBDatasource);
			if (deviceDBDatasource != null) {
				logMessage("Looking up the datasource : " + deviceDBDatasource);
				try {
					// Reuses the lazily created shared InitialContext, which contextDestroyed
					// closes later.
					context = getInitialContext();
					Object dataSourceObj = context.lookup(deviceDBDatasource);
					if (dataSourceObj == null) {
						logMessage("FATAL ERROR : Null data source returned for : " + deviceDBDatasource);
						// Clears the load flag so that readers of getLoadKonyDeviceDBdataSource
						// can tell the datasource was not found.
						setLoadKonyDeviceDBdataSource(null); 
					} else {
						logMessage("Successfully located the datasource: " + deviceDBDatasource + " Object "+ dataSourceObj);
						Connection connection = null;
						try {
							// Takes one connection only to prove the datasource works. The finally
							// block closes it whether validation passes or fails.
							connection = ((DataSource) dataSourceObj).getConnection();
							if (connection != null) {
								logMessage("Successfully validated the connection to " + connection.getMetaData().getURL());
								try{
									ClientAPI clientAPI = new ClientAPI();
									int deviceid = clientAPI.getDeviceIdByUserAgent("konyua");
									int devicercid = clientAPI.getDeviceIdByRichClientIdentifier("konyrc");	
									// Both default lookups must return the ids named in the log
									// text, 2 and 1. Only then is the validated-status string set.
									// Otherwise it stays null and a FATAL line is logged.
									if( (deviceid == 2) && (devicercid == 1)){
										logMessage("Successfully validated deviceid and devicercid for the konyua and konyrc default devices");
										setValidateKonyDeviceId("Successfully validated deviceid and devicercid");
									}else{
										logMessage("FATAL ERROR: Incorrect deviceid (expected is 2 and actual is +"+deviceid+") for konyua device OR in correct device rcid (expected is 1 and actual is +"+devicercid+") for konyrc device. Since the device db is not configured correctly middleware will not serve requests for UNKNOWN devices" );
									}
								}catch(Exception e){
									logMessage("FATAL ERRROR : Validating the default deviceid and devicercid " + e.getMessage());
								}
							} else {
								logMessage("FATAL ERRROR : Null connection returned for datasource "+ deviceDBDatasource);
							}
						} catch (SQLException ex) {
							logMessage("FATAL ERRROR : Getting a valid  connection for datasource " + deviceDBDatasource + " message : " + ex.getMessage());
						} finally {
							Closer.closeQuietly(connection);
						}
					}
				} catch (NamingException ex) {
					logMessage("FATAL ERROR : Locating the data source : " + deviceDBDatasource + " message : "+ ex.getMessage());
				}
			}
		} // end of jndi.validation.property check
		logMessage("Looking up for controller.deffile property " + MIDDLEWARE_PROPERTIES);
		// The controller definition file name is resolved against the bootconfig folder under the
		// resolved home.
		String controllerDef = ConfigUtility.getProperty("controller.deffile");

		if( controllerDef == null )
		{
			logMessage("FATAL ERROR : Unable to find controller.deffile property");
		}
		else
		{
			File cprops = new File(MIDDLEWARE_HOME + "/middleware/middleware-bootconfig/" + controllerDef);
			if( cprops.exists() && cprops.canRead() )
			{
				logMessage("Successfully validated the availability the of ControllerDef at " + cprops.getAbsolutePath());
			}
			else
			{
				logMessage("FATAL ERROR : Unable to locate the file " + cprops.getAbsolutePath() + " . Please make sure its available and readable.");
			}
		}

		logMessage("Looking up for konycentral.capabilitylist property " + MIDDLEWARE_PROPERTIES + " value : " + ConfigUtility.getProperty("konycentral.capabilitylist"));
		String capabilityList = ConfigUtility.getProperty("konycentral.capabilitylist");

		// An empty or whitespace-only capability list counts as missing.
		if( capabilityList != null && capabilityList.trim().length() != 0 )
		{
			logMessage("Successfully validated the konycentral.capabilitylist");
		}
		else
		{
			logMessage("FATAL ERROR : Unable to find konycentral.capabilitylist property" );
		}

		// Every check from here to the end of this block applies only when memcache is enabled in
		// the environment.
		if( isMemCacheEnabled )
		{
			logMessage("Looking up for richclient.deploy property " + MIDDLEWARE_PROPERTIES );
			
			Config config=Config.getInstance();
			String rcdeploy = config.getParam("richclient.deploy");

			// In cloud mode the rich-client deploy folder is not checked at all.
			if ( !isCloudSupport) {
				if (rcdeploy == null) {
					logMessage("FATAL ERROR : Unable to find richclient.deploy property. Rich client deployments/publishing will not work on this server.");
				} else {
					File cprops = new File(rcdeploy);
					if( cprops.exists() && cprops.canRead() )
					{
						logMessage("Successfully validated the availability the of Rich client deployments/publishing directory at " + cprops.getAbsolutePath());
					}
					else
					{
						logMessage("FATAL ERROR : Unable to locate the rich client deployment directory " + cprops.getAbsolutePath() + " . Rich client deployments/publishing will not work on this server." );
					}
				}
			}

			logMessage("Looking up for memcache.cluster property " + MIDDLEWARE_PROPERTIES );

			String mcluster = ConfigUtility.getProperty("memcache.cluster");
			// In cloud mode the cluster list comes from a system property, and any value from
			// middleware.properties is dropped. Pipes become spaces, so "h1:11211|h2:11211"
			// becomes "h1:11211 h2:11211". If the system property is unset, mcluster becomes null.
			if (isCloudSupport) {
				String clusterArr=System.getProperty(MWConstants.CLOUD_MEMCACHE_CLUSTER);
				if((clusterArr!=null)&&(clusterArr.contains("|"))) {
					mcluster = clusterArr.replace("|"," ");
				} else {
					mcluster = clusterArr;
				}
			}
			if( mcluster != null && mcluster.trim().length() != 0 )
			{
				logMessage("Successfully validated the memcache.cluster value : " + mcluster );
			}
			else
			{
				logMessage("FATAL ERROR : Unable to find memcache.cluster property. MEMCACHE clustering will not work properly." );
			}

			logMessage("Looking up for memcache.expiry property " + MIDDLEWARE_PROPERTIES );

			// The same pattern repeats for the next four properties. Parse with Integer.parseInt
			// and set isInteger only if parsing succeeds. "600" passes, while " 600" or "10m"
			// throws, gets logged, and leaves isInteger false.
			String msession = ConfigUtility.getProperty("memcache.expiry");
			boolean isInteger= false;
			int msessionint = -1;
			try
			{
				if( msession != null )
				{
					msessionint = Integer.parseInt( msession );
					isInteger= true;
				}
			}
			catch(Exception e){
				LOGGER.error(e.getMessage(), e);
			}
			// These checks only log. The defaults named in the messages are not applied in this
			// method.
			if( msession != null && msession.trim().length() != 0 && isInteger )
			{
				logMessage("Successfully validated the memcache.expiry value : " + msessionint );
			}
			else
			{
				logMessage("FATAL ERROR : Unable to find memcache.expiry property or is a non numeric value. Session expiry will be defaulted to 600 seconds" );
			}
			
			logMessage("Looking up for memcache.storeattempts property " + MIDDLEWARE_PROPERTIES );

			String mstoreAttempts = ConfigUtility.getProperty("memcache.storeattempts");
			// isInteger is reset before each property so that a success from the previous parse
			// cannot carry over.
			isInteger= false;
			int mstoreattemptint = -1;
			try
			{
				if( mstoreAttempts != null )
				{
					mstoreattemptint = Integer.parseInt( mstoreAttempts);
					isInteger= true;
				}
			}
			catch(Exception e){
				LOGGER.error(e.getMessage(), e);
			}
			if( mstoreAttempts != null && mstoreAttempts.trim().length() != 0 && isInteger )
			{
				logMessage("Successfully validated the memcache.storeattempts value : " + mstoreattemptint );
			}
			else
			{
				logMessage("Warning :  Unable to find memcache.storeattempts property or is a non numeric value. Defaulted to 3 attempts" );
			}
			
			logMessage("Looking up for memcache.retriveattempts property " + MIDDLEWARE_PROPERTIES );

			String mretrieveAttempts = ConfigUtility.getProperty("memcache.retriveattempts");
			isInteger= false;
			int mretrieveAttemptsint = -1;
			try
			{
				if( mretrieveAttempts != null )
				{
					mretrieveAttemptsint = Integer.parseInt( mretrieveAttempts);
					isInteger= true;
				}
			}
			catch(Exception e){
				LOGGER.error(e.getMessage(), e);
			}
			if( mretrieveAttempts != null && mretrieveAttempts.trim().length() != 0 && isInteger )
			{
				logMessage("Successfully validated the memcache.retriveattempts value : " + mretrieveAttemptsint );
			}
			else
			{
				logMessage("Warning :  Unable to find memcache.retriveattempts property or is a non numeric value. Defaulted to 3 attempts" );
			}
			
			logMessage("Looking up for memcache.no.of.clients property " + MIDDLEWARE_PROPERTIES );

			String mnoofclients = ConfigUtility.getProperty("memcache.no.of.clients");
			isInteger= false;
			int mnoofclientsint = -1;
			try
			{
				if( mnoofclients != null )
				{
					mnoofclientsint = Integer.parseInt( mnoofclients);
					isInteger= true;
				}
			}
			catch(Exception e){
				LOGGER.error(e.getMessage(), e);
			}
			if( mnoofclients != null && mnoofclients.trim().length() != 0 && isInteger )
			{
				logMessage("Successfully validated the memcache.no.of.clients value : " + mnoofclientsint );
			}
			else
			{
				logMessage("Warning :  Unable to find memcache.no.of.clients property or is a non numeric value. Defaulted to 4 clients" );
			}

			logMessage("Looking up for memcache.store.time property " + MIDDLEWARE_PROPERTIES );

			String mstoretimeout = ConfigUtility.getProperty("memcache.store.time");
			isInteger= false;
			int mstoretimeoutint = -1;
			try
			{
				if( mstoretimeout != null )
				{
					mstoretimeoutint = Integer.parseInt( mstoretimeout);
					isInteger= true;
				}
			}
			catch(Exception e){
				LOGGER.error(e.getMessage(), e);
			}
			if( mstoretimeout != null && mstoretimeout.trim().length() != 0 && isInteger )
			{
				logMessage("Successfully validated the memcache.store.time value : " + mstoretimeoutint + " ms");
			}
			else
			{
				logMessage("Warning :  Unable to find memcache.store.time property or is a non numeric value. Defaulted to 100 ms" );
			}
		} // isMemCacheEnabled ends
				
		logMessage("Looking up for middleware.xssconfigfile property " + MIDDLEWARE_PROPERTIES );
		String xssRules = ConfigUtility.getProperty("middleware.xssconfigfile");

		if( xssRules == null )
		{
			logMessage("FATAL ERROR : Unable to find middleware.xssconfigfile property. XSS filter will not work." );
		}
		else
		{
			// Uses the two-argument File constructor, which joins the bootconfig folder and the
			// configured file name.
			File cprops = new File(MIDDLEWARE_HOME + "/middleware/middleware-bootconfig/", xssRules);
			if( cprops.exists() && cprops.canRead() )
			{
				logMessage("Successfully validated " + xssRules + " property with availability of XSS rules policy file at " + cprops.getAbsolutePath() );
			}
			else
			{
				logMessage("FATAL ERROR : Unable to locate the XSS Rules Policy file. " + cprops.getAbsolutePath() + " . XSS filter will not work.");
			}
		}
		
		// In cloud mode the app id comes from the appID init parameter and no app-registry folder
		// is checked.
		if(isCloudSupport) {
			contextpathORappId = contextEvent.getServletContext().getInitParameter("appID");
			setContextpathORappId(contextpathORappId);
		} else {
			logMessage("Looking up for appregistry.dir property in " + MIDDLEWARE_PROPERTIES);

			String appRegistryDir = MIDDLEWARE_HOME + "/middleware/middleware-bootconfig/" + ConfigUtility.getProperty("appregistry.dir");

			// Initialize the the cache and load the apps
			File file = new File(appRegistryDir);
			// The folder must exist and be a directory. Only then is the app cache instance
			// published as the appregistry_Cache servlet context attribute.
			if (file.exists() && file.isDirectory())
			{
				logMessage("Successfully appregistry.dir property in " + MIDDLEWARE_PROPERTIES + " with value "+ appRegistryDir);

				logMessage("Initializing the cache and loading the app definition");
				servletContext.setAttribute("appregistry_Cache", KonyAppCache.getInstance());
				logMessage("Initialized and loaded the application");
			}
			else
			{
				logMessage("FATAL ERROR : Unable to find " + appRegistryDir );
			}
		}
		
		//Populate pExcludeList, do.not.log

		//Adds the predefined default keys to the exclude list.
		logMessage("pExclude property from constant : pwd,password,jsessionid,cookie,passwrd,pword");
		// Built-in sensitive keys are added first. Configured p.exclude values are added on top
		// and never replace them.
		populateExcludeList("pwd,password,jsessionid,cookie,passwrd,pword");

		//Checking for the existence of the property p.exclude. If found will split the same by comma(,) and adds it to the pExclude list.
		String keyStr = ConfigUtility.getProperty("p.exclude", "");
		logMessage("p.exclude property value : "+keyStr);
		populateExcludeList(keyStr);

		logMessage("Final list of keys excluded from the request: "+ KEY_LIST );
		logMessage("Final list of elements excluded from the response: "+ RESPONSE_ELEMENT_MASK_LIST );

		//Checking for the existence of the property do.not.log. If found will split the same by comma(,) and adds it to the DO_NOT_LOG list.
		DO_NOT_LOG_LIST.addAll(splitAndRemoveBlank("do.not.log"));

		//Checking the property jsonArraySupport
		logMessage("Looking up for jsonArraySupport property in "+MIDDLEWARE_PROPERTIES);		
		// Boolean.parseBoolean treats any value other than "true" (in any letter case) as false,
		// so a misspelled value turns JSON array support off.
		if(ConfigUtility.getProperty("jsonArraySupport")!= null)
		{
			setJSONArraySupport(Boolean.parseBoolean(ConfigUtility.getProperty("jsonArraySupport")));	
		}else{
			logMessage("Unable to find the property jsonArraySupport in "+MIDDLEWARE_PROPERTIES);		
			setJSONArraySupport(false);
		}
		
		//property for log specific request parameter
		LOG_SPECIFIC_PARAM_REQUEST.addAll(splitAndRemoveBlank("log.specific.request.header.parameter"));
		
		//property for log specific response parameter
		LOG_SPECIFIC_PARAM_RESPONSE.addAll(splitAndRemoveBlank("log.specific.response.header"));

		//property for log specific session attribute parameter
		LOG_SPECIFIC_PARAM_SESSION.addAll(splitAndRemoveBlank("log.specific.session.attribute"));
		//Checking for value of log.description.error.
		String logDescriptionError = ConfigUtility.getProperty("log.description.error");
		if (logDescriptionError != null)
		{
			logMessage("Successfully found log.description.error property in " + MIDDLEWARE_PROPERTIES);
			// Only "true" in any letter case keeps this on. Any other value present turns it off.
			logDescError = Boolean.parseBoolean(logDescriptionError);
		}
		else
		{
			logMessage("Unable to find property log.description.error. Defaulting this value to true");
		}
		

		
		
		// Checking the ndc delimiter property
		String propValue = ConfigUtility.getProperty("ndc.delimiter");
		if( propValue != null )
		{
			NDCdelimiter = propValue;
			logMessage("Successfully found ndc.delimiter property in " + MIDDLEWARE_PROPERTIES + " with value "+ NDCdelimiter );
		}
		else
		{
			logMessage("Unable to find property ndc.delimiter . Defaulting this value to \\n");
		}

		propValue = ConfigUtility.getProperty("mask.trace");
		if( propValue != null )
		{
			logMessage("Found value of mask.logs successfully with value "+propValue);
			// Boolean.valueOf treats anything other than "true" (in any letter case) as false. The
			// log text calls it mask.logs, but the key read is mask.trace.
			maskTrace = Boolean.valueOf(propValue);
		} else {
			logMessage("Unable to find value mask.logs. Defaulting the value to false");
			maskTrace = false;
		}

		propValue = ConfigUtility.getProperty("mbeans.instantiation");
		// An empty value counts as absent here, so the flag stays false.
		if( propValue != null && propValue.length() != 0)
		{
			logMessage("Found property mbeans.instantiation successfully with value :" + propValue);
			beansInstantiated = Boolean.valueOf(propValue);
		} else {
			logMessage("Unable to find property mbeans.instantiation. Defaulting to FALSE");
			beansInstantiated = false;
		}

		// send.default.user.agent is read only when memcache is enabled. Otherwise the flag keeps
		// its previous value.
		if( isMemCacheEnabled )
		{
			propValue = ConfigUtility.getProperty("send.default.user.agent");
			if( propValue != null && propValue.length() != 0)
			{
				logMessage("Successfully found send.default.user.agent value in the middleware.properties file.");
				sendDefaultUserAgent = Boolean.parseBoolean(ConfigUtility.getProperty("send.default.user.agent"));
			}else{
				logMessage("Unable to find value send.default.user.agent. Defaulting the value to false");
				sendDefaultUserAgent = false;
			}
		}
		
		propValue = ConfigUtility.getProperty("fileupload.dir");
		// The prepared folder is stored first, so that the disk item factory built next and
		// getFileUploadDir both use the same path.
		fileUploadDir = MVLHandler.prepareFileUploadDir(propValue);
		fileItemFactory = MVLHandler.createDiskFileItemFactory(servletContext, fileUploadDir);
		
		// Registration is tried once per start. If the name is already registered, the error is
		// caught and printed, and startup continues.
		if(beansInstantiated){
		  try {
			MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
			ObjectName activeServiceCount	= new ObjectName("com.solvavo.middleware.jmx.mbeans:type=ActiveServiceCount");
			ActiveServiceCount svcCount = new ActiveServiceCount();
			mbs.registerMBean(svcCount, activeServiceCount);
		  } catch (MalformedObjectNameException e) {
		    System.out.println("Exception caught while registering mbean.Message:"+e.getMessage());
		  } catch (Exception e) {
		    System.out.println("Exception caught while registering mbean.Message:"+e.getMessage());
		  }
		}
		
		//Properties related to caching
		if( isMemCacheEnabled )
		{
			propValue = ConfigUtility.getProperty("cacheid.transport");
			if(propValue != null && propValue.length() != 0)
			{
				try
				{
					// valueOf throws for an unknown name, and the catch leaves the current mode
					// unchanged. For example, "cookie_only" keeps PARAM_ONLY because the case does
					// not match.
					cacheIdTransportMode = CACHEID_TRANSPORT_MODE.valueOf(propValue);
				} catch (Exception ex) {
					logMessage("Incorrect value specified for the property cacheid.transport" + 
							" valid values are: "+CACHEID_TRANSPORT_MODE.COOKIE_ONLY + " or "+
							CACHEID_TRANSPORT_MODE.PARAM_ONLY + " or "+
							CACHEID_TRANSPORT_MODE.EITHER);
				}
			}
			
			propValue = ConfigUtility.getProperty("is.cacheid.cookie.secure");
			if(propValue != null && propValue.length() != 0)
			{
				// Present only when memcache is enabled. Any value other than "true" makes the
				// cache-id cookie non-secure.
				isCacheIdCookieSecure = Boolean.parseBoolean(propValue);
			}
		}

		// Only non-cloud deployments check the license. The periodic recheck is scheduled only
		// after success and only when memcache is enabled, and contextDestroyed stops it under the
		// same non-cloud condition.
		if(!isCloudSupport) {
			// validate the licensing bits
			if( LicenseCheckTask.validateLicense() )
			{
				logMessage("Verified the license successfully.");
				validLicense = true;
	
				if(isMemCacheEnabled)
				{
					//Schedule the periodic license check
					LicenseCheckTask.LicenseCheckJob();
				}
			}
			else
			{
				logMessage("FATAL: Unable to verify the license. Please check the license or contact your System Administrator.");
				validLicense = false;
			}
		}
			
		logMessage("********Validating ssl information BEGIN **************************** ");
		String javaHome = System.getProperty("java.home");

		logMessage("Successfully found Java Home = "+javaHome);
		// The JVM default trust store path, for example <java.home>/lib/security/cacerts, compared
		// as an exact string against the configured stores.
		String cacertsPath = javaHome + MWConstants.FILE_SEPARATOR + "lib/security/cacerts";
		String trustStorePath = ConfigUtility.getProperty("ssl.trustStore");
		String keyStorePath = ConfigUtility.getProperty("ssl.keyStore");
		
		// A whitespace-only value gets a warning. The comparison below then fails and adds a
		// second warning.
		if(trustStorePath!=null && trustStorePath.trim().length()<1)
				logMessage("WARN :: ssl.trustStore is empty in " + MIDDLEWARE_PROPERTIES);		
		
		// String.equals is exact, so an equivalent path written differently, such as with a
		// trailing slash or different separators, is reported as a mismatch.
		if(cacertsPath!=null && cacertsPath.equals(trustStorePath) ){
			logMessage("Successfully validated trustStore path with java cacerts path "+cacertsPath);
			File cacertspath = new File(trustStorePath);
			if(cacertspath.exists()){
				logMessage("Successfully ssl.trustStore path matched with JVM cacerts path "+trustStorePath);
			}else{
				logMessage("WARN :: JVM cacerts file doesn't exists in "+trustStorePath + " please define correct ssl.trustStore in " + MIDDLEWARE_PROPERTIES);
			}
		}else{
			logMessage("WARN:: trustStore path is "+trustStorePath + " is not matched with JVM cacerts path "+cacertsPath + " in " + MIDDLEWARE_PROPERTIES);
		}
		
		// A null keyStore falls into the else branch and is logged as found with the value null.
		if(keyStorePath!=null && keyStorePath.trim().length()<1)
			logMessage("WARN :: ssl.keyStore is empty in " + MIDDLEWARE_PROPERTIES);
		else
			logMessage("Successfully found keyStore path = "+keyStorePath);

		if(cacertsPath!=null && cacertsPath.equals(keyStorePath) ){
			logMessage("Successfully validated keyStore path with java cacerts path ");			
			File cacertspath = new File(keyStorePath);
			if(cacertspath.exists()){
				logMessage("Successfully ssl.trustStore path matched with JVM cacerts path "+keyStorePath);
			}else{
				logMessage("WARN :: JVM cacerts file doesn't exists in "+keyStorePath + " please define correct ssl.trustStore in " + MIDDLEWARE_PROPERTIES);
			}	
		}else{
			logMessage("WARN :: keyStore path "+keyStorePath + " is not matched with JVM cacerts path "+cacertsPath + " in " + MIDDLEWARE_PROPERTIES);
		}
		
		String sslalgorithm = ConfigUtility.getProperty("ssl.algorithm");
		if(ConfigUtility.getProperty("ssl.algorithm")!=null)
			logMessage("Successfully found ssl algorithm "+sslalgorithm);
		else
			logMessage("Unable to find the property ssl.algorithm in "+MIDDLEWARE_PROPERTIES);
		logMessage("********Validating ssl information END **************************** ");
		
		// The admin datasource is looked up again instead of reusing the earlier local. A timer is
		// scheduled only in database mode.
		if (MiddlewareDbManager.getAdminDataSource() != null) {
			try {
				logMessage("Scheduling Timer");
				TimerProperties timerProperties = new TimerProperties(MIDDLEWARE_HOME);
				EnvironmentConfigBean ecb = new EnvironmentConfigBean(MiddlewareDbManager.getAdminDataSource(),
						ServiceType.INTEGRATION);
				KonyTimerScheduler scheduler = KonyTimerScheduler.getInstance();
				// start timer
				if (scheduler != null) {
					// The timer is named after the webapp's context path, and contextDestroyed
					// uses the same key to stop it.
					String timerName = contextEvent.getServletContext().getContextPath();
					scheduler.scheduleTimer(timerName, new KonyIntegrationServiceTimerImpl(timerProperties, ecb));
					logMessage("Successfully started the Kony Timer Scheduler :" + timerName);
				} else {
					logMessage("FATAL ERROR : Please check the Kony Timer Scheduler Settings");
				}
			} catch (SQLException e) {
				LOGGER.error("Error while scheduling timer", e);
			}
		} 
		//Initialize connectors
		ConnectorUtils.initialize();
		// Runs last, so it reads migration files under the home that was resolved and published
		// above.
		initMigrationProperties();
		logMessage("Completed validation of middleware installation");
	} // contextinitialized ends
	
	/**
	 * Splits on commas and sorts each non-blank token into one of two sets. A token shaped like
	 * <name> with no slash inside matches the pattern and goes to the response mask set as "name".
	 * Any other token goes to KEY_LIST unchanged. For example, "pwd,<token>" adds pwd to KEY_LIST
	 * and token to RESPONSE_ELEMENT_MASK_LIST.
	 */
	public void populateExcludeList(String keyStr){
		if (keyStr != null)
		{
			String[] keyArray = keyStr.split(",");
			if (keyArray != null && keyArray.length > 0)
			{
				for (String key : keyArray)
				{
					// Tokens are checked for blankness but stored untrimmed, so "a, b" stores "a"
					// and " b".
					if (key != null && key.trim().length() > 0)
					{
						if (key.matches("<[^/]*>"))
						{
							if (!RESPONSE_ELEMENT_MASK_LIST.contains(key))
							{
								RESPONSE_ELEMENT_MASK_LIST.add(key.substring(1, key.length() - 1));
							}
						}
						else
						{
							if (!KEY_LIST.contains(key))
							{
								KEY_LIST.add(key);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * @return the cacheIdTransportMode
	 */
	public static CACHEID_TRANSPORT_MODE getCacheIdTransportMode()
	{
		return cacheIdTransportMode;
	}
	
	/**
	 * @return the isCacheIdCookieSecure
	 */
	public static boolean isCacheIdCookieSecure()
	{
		return isCacheIdCookieSecure;
	}

	/**
	 * @return the beansInstantiated
	 */
	public static boolean isBeansInstantiated() {
		return beansInstantiated;
	}

	/**
	 * @param beansInstantiated the beansInstantiated to set
	 */
	public static void setBeansInstantiated(boolean beansInstantiated) {
		MiddlewareValidationListener.beansInstantiated = beansInstantiated;
	}

	/**
	 * @return the validLicense
	 */
	public static boolean isValidLicense() {
		// Reflects the last startup license check or a later setValidLicense call.
		return validLicense;
	}
	public static void setValidLicense(boolean validLicense) {
		MiddlewareValidationListener.validLicense = validLicense;
	}
	
	/**
	 * @return the fileItemFactory
	 */
	public static DiskFileItemFactory getFileItemFactory() {
		// Null until contextInitialized has built the factory for the upload folder.
		return fileItemFactory;
	}
	
	/**
	 * @return the fileUploadDir
	 */
	public static String getFileUploadDir() {
		return fileUploadDir;
	}

	@Override
	public void contextDestroyed( ServletContextEvent contextEvent ) {
        // The order matters. Drivers and the class loader factory are released before the JNDI
        // context, license task, connectors, memcache, timer and cloud clients.
        unregisterDriverManager();
		MiddlewareClassloaderFactory.clear();
		// Read from the environment before any teardown, because it decides whether the memcache
		// client is shut down below.
		boolean isMemCacheEnabled = EnvironmentFactory.getEnvironment().isMemCacheEnabled();
		// Closes the context cached by getInitialContext, or null if no lookup ever ran.
		Closer.closeQuietly(context);
		if (!isCloudSupport) {
			LicenseCheckTask.stop();
		}
		ConnectorUtils.shutdown();
		if(isMemCacheEnabled) {
			try {
				MemCacheWrapper memCacheWrapper  = MemCacheWrapper.getInstance();
				if(memCacheWrapper != null) {
					memCacheWrapper.shutdown();
				}
			} catch(Exception ex) {
				logMessage("Exception encountered while closing the memcache connection"+ex);
			}
		}
		// Both the admin datasource and the scheduler must be present, matching the condition
		// under which the timer was scheduled.
		if ((MiddlewareDbManager.getAdminDataSource() != null) && (KonyTimerScheduler.getInstance() != null)) {
			String timerName = contextEvent.getServletContext().getContextPath();
			KonyTimerScheduler.getInstance().stopTimer(timerName);
		}
		// Cloud client shutdown failures are ignored so that undeployment completes.
		if(isCloudSupport) {
			try{
				CloudUtils.shutdownSQSClient();
				CloudUtils.shutdownS3Client();
			}catch(Exception ex) {
				//Do Nothing
			}
		}
 	}

	/**
	 * Writes to standard output rather than the Log4j logger, so startup messages appear even
	 * before the logging config is loaded.
	 */
	private static void logMessage( String message )
	{
		System.out.println( message );
	}

	/**
	 * Synchronized, so concurrent callers share one context. If creation throws NamingException,
	 * null is returned and the next call tries again.
	 */
	public synchronized static InitialContext getInitialContext() {
		if (context == null) {
			try {
				context = new InitialContext();
			} catch (NamingException ex) {
				logMessage("FATAL ERROR : Error while building the Initial Context: " + ex.getMessage());
			}
		}
		return context;
	}

	/**
	 * @return the mIDDLEWARE_HOME
	 */
	public static String getMIDDLEWARE_HOME()
	{
		// Returns the home resolved during startup, or the middleware.home system property if
		// contextInitialized has not run.
		return MIDDLEWARE_HOME;
	}

	/**
	 * @return the mIDDLEWARE_PROPERTIES
	 */
	public static String getMIDDLEWARE_PROPERTIES()
	{
		return MIDDLEWARE_PROPERTIES;
	}

	/**
	 * @return the mIDDLEWARE_LOG4J_PROPERTIES
	 */
	public static String getMIDDLEWARE_LOG4J_PROPERTIES()
	{
		return MIDDLEWARE_LOG4J_PROPERTIES;
	}
	public static void setMIDDLEWARE_LOG4J_PROPERTIES(String log4jProps)
	{
		MIDDLEWARE_LOG4J_PROPERTIES = log4jProps;
	}

	/**
	 * @return the RESPONSE_ELEMENT_MASK_LIST
	 */
	public static Set<String> getResponseElementMaskList()
	{
		return RESPONSE_ELEMENT_MASK_LIST;
	}

	/**
	 * @return the KEY_LIST
	 */
	public static Set<String> getKeyList() {
		return KEY_LIST;
	}

	/**
	 * @return the DO_NOT_LOG_LIST
	 */
	public static Set<String> getDoNotLogList() {
		return DO_NOT_LOG_LIST;
	}

	/**
	 * @return the LOG_SPECIFIC_PARAM_REQUEST
	 */
	public static Set<String> getLogSpecificParamRequest() {
		return LOG_SPECIFIC_PARAM_REQUEST;
	}

	/**
	 * @return the LOG_SPECIFIC_PARAM_RESPONSE
	 */
	public static Set<String> getLogSpecificParamResponse() {
		return LOG_SPECIFIC_PARAM_RESPONSE;
	}
	
	/**
	 * @return the LOG_SPECIFIC_PARAM_SESSION
	 */
	public static Set<String> getLogSpecificParamSession() {
		return LOG_SPECIFIC_PARAM_SESSION;
	}
	
	/**
	 * @return the NDCdelimiter
	 */
	public static String getNDCdelimiter()
	{
		return NDCdelimiter;
	}

	/**
	 * @return the logDescError
	 */
	public static boolean isLogDescError()
	{
		return logDescError;
	}

	/**
	 * @param mIDDLEWARE_HOME the mIDDLEWARE_HOME to set
	 */
	public static void setMIDDLEWARE_HOME( String mIDDLEWARE_HOME )
	{
		MIDDLEWARE_HOME = mIDDLEWARE_HOME;
	}

	/**
	 * @param mIDDLEWARE_PROPERTIES the mIDDLEWARE_PROPERTIES to set
	 */
	public static void setMIDDLEWARE_PROPERTIES( String mIDDLEWARE_PROPERTIES )
	{
		MIDDLEWARE_PROPERTIES = mIDDLEWARE_PROPERTIES;
	}

	/**
	 * @return the maskTrace
	 */
	public static boolean isMaskTrace()
	{
		return maskTrace;
	}

	/**
	 * @return the sendDefaultUserAgent
	 */
	public static boolean isSendDefaultUserAgent()
	{
		return sendDefaultUserAgent;
	}

	
	/**
	 * @return the isCloudSupport
	 */
	public static boolean isCloudSupport() {
		return isCloudSupport;
	}

	/**
	 * @param isCloudSupport the isCloudSupport to set
	 */
	public static void setCloudSupport(boolean isCloudSupport) {
		MiddlewareValidationListener.isCloudSupport = isCloudSupport;
	}

	/**
	 * @return always true
	 */
	public static boolean isKonyReport() {
		// Unconditional, with no configuration behind it.
		return true;
	}

	/**
	 * @return the contextpathORappId
	 */
	public static String getContextpathORappId() {
		return contextpathORappId;
	}

	/**
	 * @param contextpathORappId the contextpathORappId to set
	 */
	public static void setContextpathORappId(String contextpathORappId) {
		MiddlewareValidationListener.contextpathORappId = contextpathORappId;
	}
	
	/**
	 * @return the loadKonyDeviceDBdataSource
	 */
	public static String getLoadKonyDeviceDBdataSource() {
		return loadKonyDeviceDBdataSource;
	}

	/**
	 * @param loadKonyDeviceDBdataSource the loadKonyDeviceDBdataSource to set
	 */
	public static void setLoadKonyDeviceDBdataSource(
			String loadKonyDeviceDBdataSource) {
		MiddlewareValidationListener.loadKonyDeviceDBdataSource = loadKonyDeviceDBdataSource;
	}

	/**
	 * @return the validateKonyDeviceId
	 */
	public static String getValidateKonyDeviceId() {
		return validateKonyDeviceId;
	}

	/**
	 * @param validateKonyDeviceId the validateKonyDeviceId to set
	 */
	public static void setValidateKonyDeviceId(String validateKonyDeviceId) {
		MiddlewareValidationListener.validateKonyDeviceId = validateKonyDeviceId;
	}
	/**
	 * 
	 * @return  (boolean) true if jsonArraySupport property
	 * is true else false 
	 */
	public static boolean isJSONArraySupport() {
		return isJSONArraySupport;
	}

	/**
	 * Sets the value of jsonArraySupport property
	 * @param isJSONArraySupport
	 */
	public static void setJSONArraySupport(boolean isJSONArraySupport) {
		MiddlewareValidationListener.isJSONArraySupport = isJSONArraySupport;
	}
	
	/**
	 * Deregisters only the JDBC drivers whose class was loaded by this webapp's class loader.
	 * Drivers from a shared or system loader are left for other applications. A failure on one
	 * driver is logged and the loop continues.
	 */
	public void unregisterDriverManager()
	{
		logMessage("unregistering driver");
		ClassLoader applicationClassLoader = getClass().getClassLoader();
		Enumeration<Driver> driverEnumeration = DriverManager.getDrivers();
		while (driverEnumeration.hasMoreElements()) {
			Driver driver = driverEnumeration.nextElement();
			ClassLoader driverClassLoader = driver.getClass().getClassLoader();
			if (driverClassLoader != null && driverClassLoader.equals(applicationClassLoader)) {
				try {
					DriverManager.deregisterDriver(driver);
				} catch (SQLException e) {
					LOGGER.error("error while unregistering driver", e);
				}
			}
		}
		logMessage("successfully unregistered the driver");
	}
	
	/**
	 * Reads all the .properties file in the migration folder.
	 * 
	 */
	private static void initMigrationProperties() {
		// Reads only while the result is still null. When the folder has no .properties files, the
		// field stays null and a later call would scan again.
		if(migrationProperties==null){
		try {
			StringBuilder migrationPropsFilePath=new StringBuilder().append(getMIDDLEWARE_HOME());
			migrationPropsFilePath.append("/middleware/middleware-bootconfig/");
			migrationPropsFilePath.append("migration");
			File migrationFolder=new File(migrationPropsFilePath.toString());
			if(migrationFolder.exists()){			
				//filter to get all the property file
				FilenameFilter fileNameFilter=new FilenameFilter() {
					
					@Override
					public boolean accept(File dir, String name) {
							// Accepts names whose last dot is not at index 0 and whose extension
							// is .properties in any case. "a.properties" and "b.PROPERTIES" pass,
							// while ".properties" (dot at index 0) and "a.txt" are rejected.
							if (name.lastIndexOf('.') > 0) {
								// get last index for '.' char
								int lastIndex = name.lastIndexOf('.');
								// get extension
								String extenstion = name.substring(lastIndex);
								// match path name extension
								if (extenstion.equalsIgnoreCase(".properties")) {
									return true;
								}
							}
							return false;
						}
				};
				// listFiles returns null if the path is not a readable directory, which the branch
				// below handles.
				File[] propertyFiles=migrationFolder.listFiles(fileNameFilter);
				ArrayList<InputStream> inStreamList=new ArrayList<InputStream>();
				FileInputStream fis=null;
				if(propertyFiles!=null){
					LOGGER.debug("Found " + propertyFiles.length + "\t property files for migrating");
					for(File aPropFile:propertyFiles){
						fis=new FileInputStream(aPropFile);
						inStreamList.add(fis);
						LOGGER.debug("Scanning Migration properties in "+aPropFile.getAbsolutePath());
					}
				}else{
					LOGGER.debug("Migration property files are not found !");				
				}
				if(inStreamList.size()>0){
					// Chains every opened file into a single stream so that one Properties load
					// reads them all in listFiles order. When files share a key, the value read
					// last wins.
					SequenceInputStream sequenceInputStream=new SequenceInputStream(Collections.enumeration(inStreamList));				
					setMigrationProperties(PropertiesHelper.loadQuietlyAndCloseStream(sequenceInputStream));			
				}
				LOGGER.info("Succesfully read the migration properties");
			}else{
				LOGGER.warn("Migration properties folder not found "+migrationPropsFilePath + "...Skipping");
			}
		} catch (Exception e) {
			LOGGER.error("Exception occured while reading the migrationpProperties file", e);
		} 
	  }
	}	
	public static Properties getMigrationProperties() {
		return migrationProperties;
	}
	public static void setMigrationProperties(Properties properties) {
		MiddlewareValidationListener.migrationProperties = properties;
	}

	/**
	 * Splits the values by"," and removes blank values and returns the result set.
	 * @param propertyName
	 * @return Set
	 */
	private static Set<String> splitAndRemoveBlank(String propertyName) {
		// Reads a comma-separated property and keeps the non-blank pieces untrimmed, in a new
		// HashSet each call. For example, "a, ,b" splits to "a", " ", "b" and returns {a, b},
		// while "a, b" returns {a, " b"}. A missing property defaults to "" and returns an empty
		// set.
		logMessage("Looking up for "+propertyName+" property in " + MIDDLEWARE_PROPERTIES);

		String propertyValue = ConfigUtility.getProperty(propertyName, "");
		Set<String> splittedValues=new HashSet<String>();
		if(StringUtils.isBlank(propertyValue))
		{
			logMessage("Unable to find the property " +propertyName+" in " + MIDDLEWARE_PROPERTIES);
		}
		else
		{
			logMessage("Successfully found"+propertyName+" property in " + MIDDLEWARE_PROPERTIES + " with value "+ propertyValue);
			String[] propertyValues = propertyValue.split(",");
			//add the property values to the set and removes the blank values.
			if (propertyValues != null)
			{
				for (int i = 0; i < propertyValues.length; i++)
				{
					if(StringUtils.isNotBlank(propertyValues[i])){
						splittedValues.add(propertyValues[i]);
					}
				}
			}
		}
		return splittedValues;
	}
}
