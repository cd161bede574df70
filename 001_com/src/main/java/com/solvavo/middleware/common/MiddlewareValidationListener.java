/*
 * Validates and boots the middleware environment when the web application starts, and tears it
 * down when it stops. contextInitialized gets the home directory from the parent listener and
 * loads configuration from files and then from the admin database. It then sets up logging, the
 * tenant manager, the library class loader and a background timer, and checks required properties,
 * files and data sources. It reports most problems as printed FATAL ERROR lines instead of
 * throwing. Along the way it fills static state that other code reads through the static getters:
 * the excluded request keys, the masked response elements, cloud mode, JSON array support, the
 * MBean flag and the migration properties. contextDestroyed releases the queue, JDBC drivers,
 * class loaders, naming context, connectors, memcache, timer and monitoring in turn.
 */
package com.solvavo.middleware.common;

import com.wellato.api.gateway.util.ServiceType;
import com.wellato.middleware.web.listener.ConfigBootListener;
import com.solvavo.devicecentral.client.ClientAPI;
import com.solvavo.middleware.cache.MemCacheWrapper;
import com.solvavo.middleware.cache.MemcacheProperties;
import com.solvavo.middleware.classloader.MiddlewareClassloader;
import com.solvavo.middleware.classloader.MiddlewareClassloaderFactory;
import com.solvavo.middleware.classloader.MiddlewareClassloaderManager;
import com.solvavo.middleware.classloader.resources.ConfigurationProperties;
import com.solvavo.middleware.config.DBConfigSubject;
import com.solvavo.middleware.config.LoggerObserver;
import com.solvavo.middleware.connectors.ConnectorUtils;
import com.solvavo.middleware.connectors.SSLProperties;
import com.solvavo.middleware.connectors.logservice.MetricsUtils;
import com.solvavo.middleware.devicedb.TenantException;
import com.solvavo.middleware.environment.EnvironmentConfigBean;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.environment.MiddlewareDbManager;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.jmx.mbeans.ActiveServiceCount;
import com.solvavo.middleware.monitoring.MonitoringInitializer;
import com.solvavo.middleware.monitoring.ServiceMonitorObserver;
import com.solvavo.middleware.tenant.ReadableTenantEnvManager;
import com.solvavo.middleware.tenant.WritableTenantEnvManager;
import com.solvavo.middleware.timer.KonyTimerScheduler;
import com.solvavo.middleware.timer.TimerUtils;
import com.solvavo.middleware.utilities.ConfigPathUtil;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.LoggerUtility;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.solvavo.middleware.utilities.TenantUtilities;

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
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * The parent listener's initialize call supplies the middleware home path, and its
 * getPropertiesMap hook is overridden below.
 */
public class MiddlewareValidationListener extends ConfigBootListener {

        /*
         * holds only the logger of the MiddlewareValidationListener class. Does
         * not have any reference to middleware initialization logging.
         */
        private static final Logger LOGGER = 
                Logger.getLogger(MiddlewareValidationListener.class);
        
        public enum CACHEID_TRANSPORT_MODE { PARAM_ONLY, COOKIE_ONLY, EITHER };
        /**
         * Request parameter names filled by populateExcludeList from a built-in list and then the
         * p.exclude property. It is shared static state, returned directly by getKeyList.
         */
        private static final Set<String> KEY_LIST = new HashSet<String>();
        /**
         * Response element names taken from entries written as <name>. They are stored without the
         * angle brackets and returned directly by getResponseElementMaskList.
         */
        private static final Set<String> RESPONSE_ELEMENT_MASK_LIST = new HashSet<String>();       
        /**
         * Set from the mbeans.instantiation property during startup. When it is true, the
         * ActiveServiceCount MBean is registered on the platform MBean server.
         */
        private static boolean beansInstantiated = false;
        /**
         * True when the CLOUD_MODE system property is "true" or "yes", ignoring case.
         */
        private static boolean isCloudSupport = false;        
        /**
         * In cloud mode this holds the appID init parameter. Otherwise it stays null unless the
         * setter is called.
         */
        private static String contextpathORappId = null; ;
        /**
         * Starts as the string "true" and is set to null when the JNDI lookup of the device data
         * source returns null.
         */
        private static String loadKonyDeviceDBdataSource = "true";
        /**
         * Becomes non-null only after both default device ids pass the check in
         * validateJndiDatasource.
         */
        private static String validateKonyDeviceId = null;
        /**
         * Set at startup from the jsonArraySupport property, defaulting to false when the property
         * is absent.
         */
        private static boolean isJSONArraySupport = false;
        /**
         * Loaded at most once by initMigrationProperties. It stays null if the folder is missing,
         * no files match, or reading fails.
         */
        private static Properties migrationProperties = null;
		public  static boolean isLog4jPropertiesLoaded = false;

        /*
         * registers the config observers and provides the map of properties
         * held by DBConfigSubject
         */
        @Override
        protected Map<String, String> getPropertiesMap() {
                // Each call registers a fresh pair of observers on the singleton subject before
                // returning its property map.
                DBConfigSubject.getInstance().registerObserver(new LoggerObserver());
                DBConfigSubject.getInstance().registerObserver(new ServiceMonitorObserver());
                return DBConfigSubject.getInstance().getPropMap();
        }
        
    /**
     * Order matters here. Configuration must be loaded and overridden from the database before any
     * property is read, and the tenant manager must exist before the class loader, timer and
     * servlet attribute that use it.
     */
    @Override
    public void contextInitialized(ServletContextEvent contextEvent) {
        logMessage("Starting the validation of middleware environment at: "
                + Calendar.getInstance().getTime());
        ServletContext servletContext = contextEvent.getServletContext();
        // The parent listener returns the middleware home directory. It is used below to build the
        // log4j, controller definition and boot config paths.
        String middlewareHome = super.initialize(servletContext);
        String cloudModeValue = System.getProperty("CLOUD_MODE");
        // Example: CLOUD_MODE=YES gives true, while an unset value or "on" gives false.
        isCloudSupport = ("true".equalsIgnoreCase(cloudModeValue) || "yes"
                .equalsIgnoreCase(cloudModeValue));        
        // This path is used only in log messages below.
        String middlewarePropertiesFilePath = ConfigPathUtil.getMiddlewareProperties();
        ConfigUtility.loadServerConsoleProperties();
        // May be null. In that case the background timer below is not created, and
        // contextDestroyed skips stopping it.
        DataSource dataSource = MiddlewareDbManager.getAdminDataSource();
        
        // register the config observers before the properties are loaded
        DBConfigSubject.getInstance().registerObserver(
                new LoggerObserver());
        DBConfigSubject.getInstance().registerObserver(new ServiceMonitorObserver());
        
        
        // Seeds the subject's shared property map. The database reload after the environment is
        // created can then override these values.
        ConfigUtility.initializeConfig(dataSource, 
                DBConfigSubject.getInstance().getPropMap());
        
        // One bean for the integration service type serves three calls: creating the environment,
        // the database reload and the background timer.
        EnvironmentConfigBean configBean = new EnvironmentConfigBean(dataSource,
                ServiceType.INTEGRATION);
        
        // initialize the environment instance for this data source
        EnvironmentFactory.getEnvironmentInstance(configBean);
        
        
        /*
         * Allow the properties to be overridden from database.
         */
        DBConfigSubject.getInstance().reloadDatabaseProperties(configBean);        
        
        
        // An empty property set is only reported. Startup goes on, and later lookups get their
        // defaults or null.
        if(ConfigUtility.getAllProperties().size() == 0){
                logMessage("FATAL ERROR : middleware properties is not loaded properly.");
        }

        /*
         * Adding context-path into configuration to make it available in same
         * jvm
         */
        ConfigUtility.addPropertyInMapConfiguration("context-path",
                servletContext.getContextPath());

        /* Add isWebApp property */
        ConfigUtility.addPropertyInMapConfiguration("IS_WEB_APP", !Boolean
                .valueOf(servletContext.getInitParameter("isServices")));

        /* Initializing log4j here */
        String log4jFilePath = System.getProperty("middleware.log4j.dir",
                middlewareHome + "/middleware/middleware-bootconfig/")
                + "server-log4j2.xml";
        // Example: with no middleware.log4j.dir property and home /opt/mw, the file is
        // /opt/mw/middleware/middleware-bootconfig/server-log4j2.xml. A value given through the
        // property must end with a separator, because the file name is appended directly.
        LoggerUtility.loadLog4jProperties(log4jFilePath, false);

        /* Initialize QueueClient Service (if Metrics enabled) */
        if (MetricsUtils.isMetricsEnabled()) {
            // Call to create JMSLogService object
            if (EnvironmentFactory.getEnvironment().getQueueService() != null) {
                    // Success is logged only when the environment returns a queue service. A null
                    // result is passed over without a message.
                    logMessage("JMSLogService/SQSLogService initialization is successful");
            }
        } else {
                    logMessage("JMSLogService/SQSLogService initialization is skipped as metrics is turned off");
        }

        /* Tenant Environment Manager Creation */
        WritableTenantEnvManager writableTenantManager = null;
        // A TenantException is only logged, leaving writableTenantManager null.
        try {
            writableTenantManager = TenantEnvManagerFactory
                    .createTenantManager();
        } catch (TenantException e) {
            LOGGER.error("Error while initializing tenant manager", e);
        }

        // isServices is passed raw to the timer, and isWebApp is its negation. A missing init
        // parameter parses as false, so it counts as a web app.
        String isServices = servletContext.getInitParameter("isServices");
        String contextPath = servletContext.getContextPath();
        boolean isWebApp = !Boolean.parseBoolean(contextEvent
                .getServletContext().getInitParameter("isServices"));
        // This readable view is used twice: for the single tenant lookup below and as the
        // tenantEnvManager servlet context attribute.
        ReadableTenantEnvManager readableTenantEnvManager = writableTenantManager
                .getReadableTenantEnvManager();

        /*
         * Loading of middleware libs; the configuration properties are added
         * in case it is single tenant.
         */
        try {
            // A blank identifier means there is no single tenant. The library loader then gets
            // only the jars, with no tenant configuration resource.
            String singleTenantIdentifier = TenantUtilities
                    .getSingleTenantIdentifier(readableTenantEnvManager);
            MiddlewareClassloaderManager classLoaderManager = MiddlewareClassloaderFactory
                    .getClassLoaderManager();
            // Libraries must be loaded first. Only then is the tenant's ConfigurationProperties
            // resource attached to the library class loader.
            classLoaderManager.load();
            if (StringUtils.isNotBlank(singleTenantIdentifier)) {
                ((MiddlewareClassloader) classLoaderManager
                        .getMiddlewareLibClassLoader()).addResource(
                        ConfigurationProperties.class,
                        readableTenantEnvManager.getTenantBean(
                                singleTenantIdentifier)
                                .getConfigurationProperties());
            }
        } catch (MiddlewareException e) {
            // A library load failure is logged, and validation continues with the remaining steps.
            LOGGER.error("Error while loading jars", e);
        }

        /*
         * create timer per web application.
         */
        if ((dataSource != null)
                && (MiddlewareUtils.isServicesWar() || isWebApp)) {
                // Runs only when there is an admin data source and this is a services war or web
                // app. contextDestroyed later stops a timer named by the context path, the same
                // path passed here.
                TimerUtils.createBackgroundTimerAndRun(writableTenantManager,
                      configBean, isServices, contextPath);
        }
        servletContext.setAttribute("tenantEnvManager",
                readableTenantEnvManager);
                
		// The below validateJndiDatasource method validates the jndi datasource lookups.
        validateJndiDatasource();

        // Check if the controller.def property is set and the file is readable.
        logMessage("Looking up for controller.deffile property " + middlewarePropertiesFilePath);
        String controllerDef = ConfigUtility.getProperty("controller.deffile");
        
        
        if (controllerDef == null) {
            logMessage("FATAL ERROR : Unable to find controller.deffile property");
        } else {
            // The file name is resolved inside the boot config folder. Example: home /opt/mw and
            // value ctrl.xml give /opt/mw/middleware/middleware-bootconfig/ctrl.xml.
            File cprops = new File(middlewareHome +
                    "/middleware/middleware-bootconfig/" + controllerDef);
            if (cprops.exists() && cprops.canRead()) {
                logMessage("Successfully validated the availability the of ControllerDef at "
                                + cprops.getAbsolutePath());
            } else {
                logMessage("FATAL ERROR : Unable to locate the file "
                                + cprops.getAbsolutePath()
                                + " . Please make sure its available and readable.");
            }

        }

        // Check if the konycentral.capabilitylist property is set
        logMessage("Looking up for konycentral.capabilitylist property "
                + middlewarePropertiesFilePath + " value : " 
                + ConfigUtility.getProperty("konycentral.capabilitylist"));
        // A blank value, including whitespace only, is treated the same as a missing property.
        String capabilityList = ConfigUtility.getProperty("konycentral.capabilitylist");
        
        if (StringUtils.isBlank(capabilityList)) {
                logMessage("FATAL ERROR : Unable to find konycentral.capabilitylist property");
        }else{
            logMessage("Successfully validated the konycentral.capabilitylist");
        }
        
        /*
         * check mem cache is enabled
         */
        boolean isMemCacheEnabled = EnvironmentFactory.getEnvironment()
                .isMemCacheEnabled();
        // At startup, memcache is judged enabled by the environment flag. At shutdown,
        // contextDestroyed instead checks for a non-blank memcache cluster setting.
        if (isMemCacheEnabled) {
                logMessage("Looking up for richclient.deploy property");

                // The deploy directory is read through the Config singleton, not through
                // ConfigUtility.
                Config config = Config.getInstance();
                // Check if the richclient.deploy property is set and the
                // directory is
                // readable.
                String rcdeploy = config.getParam("richclient.deploy");

                // In cloud mode the deploy directory check is skipped, but the memcache settings
                // below are still validated.
                if(!isCloudSupport){
                if (rcdeploy == null) {
                        logMessage("FATAL ERROR : Unable to find richclient.deploy property. Rich client deployments/publishing will not work on this server.");
                } else {
                            File cprops = new File(rcdeploy);
                            if (cprops.exists() && cprops.canRead()) {
                                    logMessage("Successfully validated the availability the of Rich client deployments/publishing directory at "
                                                    + cprops.getAbsolutePath());
                            } else {
                                    logMessage("FATAL ERROR : Unable to locate the rich client deployment directory "
                                                    + cprops.getAbsolutePath()
                                                    + " . Rich client deployments/publishing will not work on this server.");
                }
            }
    }
                /* Validate memcache properties */
                MemcacheProperties.EXPIRY_TIME.validateConfig();
                MemcacheProperties.STORE_TIMEOUT.validateConfig();
                MemcacheProperties.STORE_ATTEMPTS.validateConfig();
                MemcacheProperties.RETRIEVE_ATTEMPTS.validateConfig();
                MemcacheProperties.NUM_OF_CLIENTS.validateConfig();
        }

        // Only in cloud mode is the app id read from the appID init parameter. The setter then
        // stores the same value that was just assigned.
        if (isCloudSupport) {
            contextpathORappId = servletContext.getInitParameter("appID");
            setContextpathORappId(contextpathORappId);			
        } 

        // add static elements first
        logMessage("pExclude property from constant : pwd,password,jsessionid,cookie,passwrd,pword");
        // The built-in names go in first, so p.exclude can only add names, never remove them.
        // Entries of p.exclude written as <name> go to the response mask set instead.
        populateExcludeList("pwd,password,jsessionid,cookie,passwrd,pword");
        // then add elements from property

        String keyStr = ConfigUtility.getProperty("p.exclude", "");
        logMessage("p.exclude property value : " + keyStr);
        // When p.exclude is unset this receives an empty string, which adds nothing.
        populateExcludeList(keyStr);		
        logMessage("Final list of keys excluded from the request: " + KEY_LIST);

        logMessage("Final list of elements excluded from the response: "
                + RESPONSE_ELEMENT_MASK_LIST);

        logMessage("Looking up for jsonArraySupport property in "
                + middlewarePropertiesFilePath);
        // Example: jsonArraySupport=yes parses as false, because parseBoolean accepts only "true",
        // ignoring case.
        if (ConfigUtility.getProperty("jsonArraySupport") != null) {
                setJSONArraySupport(Boolean.parseBoolean(ConfigUtility
                                .getProperty("jsonArraySupport")));
        } else {
                logMessage("Unable to find the property jsonArraySupport in "
                                + middlewarePropertiesFilePath);
                setJSONArraySupport(false);
        }
        String mbeansInstantiation = ConfigUtility
                        .getProperty("mbeans.instantiation");
        if (StringUtils.isNotBlank(mbeansInstantiation)) {
                logMessage("Found property mbeans.instantiation successfully with value :"
                                + mbeansInstantiation);
                // Boolean.valueOf gives true only for "true" in any case. So a value such as "1"
                // turns the MBean off.
                beansInstantiated = Boolean.valueOf(mbeansInstantiation);
        } else {
                logMessage("Unable to find property mbeans.instantiation. Defaulting to FALSE");
                beansInstantiated = false;
        }

        // Registration failures are logged and startup continues. This includes a name that is
        // already registered on the platform server.
        if(beansInstantiated){
            try{
                    MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
                    ObjectName activeServiceCount = new ObjectName("com.solvavo.middleware.jmx.mbeans:type=ActiveServiceCount");
                    ActiveServiceCount svcCount = new ActiveServiceCount();
                    mbs.registerMBean(svcCount, activeServiceCount);
            }catch(MalformedObjectNameException e){
                    logMessage("Exception caught while registering mbean.Message:"
                                    + e.getMessage());
            }catch(Exception e){
                    logMessage("Exception caught while registering mbean.Message:"
                                    + e.getMessage());
            }
        }
            
        //SSL variables reading
        SSLProperties.TRUST_STORE.validateSslPathKey();
        SSLProperties.KEY_STORE.validateSslPathKey();
        SSLProperties.TLS_ALGO.validateConfig();
        
        // Runs after the SSL settings are validated. Its counterpart, ConnectorUtils.shutdown,
        // runs in contextDestroyed.
        ConnectorUtils.initialize();
        // initialize the migrationProperties
        initMigrationProperties();
        // Monitoring is initialized last, and contextDestroyed also destroys it last.
        MonitoringInitializer.initialize();
        logMessage("Completed validation of middleware installation");

    }

    // Parses a comma separated list; entries like <name> go to the response
    // element mask list, all others to the request key list
    public void populateExcludeList(String keyStr) {
        if (keyStr != null) {
            // Example: "token,<secret>, ,x" adds token and x to KEY_LIST and secret to
            // RESPONSE_ELEMENT_MASK_LIST, and the blank entry is skipped. Entries are not trimmed,
            // so " x" would be stored with its leading space.
            String[] keyArray = keyStr.split(",");
            if (keyArray != null && keyArray.length > 0) {
                for (String key : keyArray) {
                    if (StringUtils.isNotBlank(key)) {
                        // Matches a whole entry that opens with < and closes with > and has no
                        // slash. For example, <ssn> matches, but </ssn> does not.
                        if (key.matches("<[^/]*>")) {
                            if (!RESPONSE_ELEMENT_MASK_LIST.contains(key)) {
                                // The value is stored without its brackets, so <ssn> becomes ssn.
                                RESPONSE_ELEMENT_MASK_LIST.add(key.substring(1,
                                    key.length() - 1));
                            }
                        } else {
                            if (!KEY_LIST.contains(key)) {
                                KEY_LIST.add(key);
                            }
                        }
                    }
                }
            }
        }
    }
    public static boolean isBeansInstantiated() {
                return beansInstantiated;
    }
    
    public static void setBeansInstantiated(boolean beansInstantiated) {
            MiddlewareValidationListener.beansInstantiated = beansInstantiated;
    }
    
    @Override
    public void contextDestroyed(ServletContextEvent contextEvent) {
        // Teardown order: the queue service is destroyed first. Drivers, class loaders and the
        // naming context are released next, then connectors, memcache, the timer, the queue client
        // and monitoring.
        if (EnvironmentFactory.getEnvironment().getQueueService() != null) {
            EnvironmentFactory.getEnvironment().getQueueService().destroy();
        }
        // Deregisters the drivers loaded by this web application's class loader, so that
        // DriverManager keeps no reference to that loader after undeploy.
        unregisterDriverManager();
        MiddlewareClassloaderFactory.clear();
        Closer.closeQuietly(MiddlewareDbManager.getInitialContext());
        ConnectorUtils.shutdown();
        // Shutdown depends on a non-blank memcache cluster setting, not on the environment flag
        // that startup used.
        boolean isMemCacheEnabled = StringUtils
                .isNotBlank((String) MemcacheProperties.CLUSTER
                        .getFromConfig());
        if (isMemCacheEnabled) {
            MemCacheWrapper memCacheWrapper = MemCacheWrapper.getInstance();
            if (memCacheWrapper != null) {
                memCacheWrapper.shutdown();
            }
        }
        // The timer is stopped by the context path, the same path that startup passed to the timer
        // creation.
        if ((MiddlewareDbManager.getAdminDataSource() != null)
                && (KonyTimerScheduler.getInstance() != null)) {
            String timerName = contextEvent.getServletContext()
                    .getContextPath();
            KonyTimerScheduler.getInstance().stopTimer(timerName);
        }
        if (EnvironmentFactory.getEnvironment()
                .getQueueService() != null) {
            EnvironmentFactory.getEnvironment().getQueueService()
                    .shutdownQueueClient();
        }
        MonitoringInitializer.destroy();
    }

    public static Set<String> getResponseElementMaskList() {
        return RESPONSE_ELEMENT_MASK_LIST;
    }
    
    public static Set<String> getKeyList() {
        return KEY_LIST;
    }
    
    public static boolean isCloudSupport() {
        return isCloudSupport;
    }
    
    public static void setCloudSupport(boolean isCloudSupport) {
        MiddlewareValidationListener.isCloudSupport = isCloudSupport;
    }
       
    /**
     * Returns true whatever the configuration.
     */
    public static boolean isKonyReport() {
        return true;
    }
    
    public static String getContextpathORappId() {
        return contextpathORappId;
    }
    
    public static void setContextpathORappId(String contextpathORappId) {
        MiddlewareValidationListener.contextpathORappId = contextpathORappId;
    }	
    
    public static String getLoadKonyDeviceDBdataSource(){
        return loadKonyDeviceDBdataSource;
    }
    
    public static void setLoadKonyDeviceDBdataSource(String loadKonyDeviceDBdataSource) {
        MiddlewareValidationListener.loadKonyDeviceDBdataSource = loadKonyDeviceDBdataSource;
    }
    
    public static String getValidateKonyDeviceId(){
        return validateKonyDeviceId;
    }
    
    public static void setValidateKonyDeviceId(String validateKonyDeviceId) {
        MiddlewareValidationListener.validateKonyDeviceId = validateKonyDeviceId;
    }
    
    /**
     * Walks every registered driver and deregisters only those whose class loader equals this
     * class's loader. Drivers from the bootstrap loader, which reports null, or from any other
     * loader are left registered.
     */
    public void unregisterDriverManager() {
        logMessage("unregistering driver");
        ClassLoader applicationClassLoader = this.getClass().  getClassLoader();
        Enumeration<Driver> driverEnumeration = DriverManager.getDrivers();

        while (driverEnumeration.hasMoreElements()) {
                Driver driver = driverEnumeration.nextElement();
                ClassLoader driverClassLoader = driver.getClass().getClassLoader();

                if (driverClassLoader != null && 
                    driverClassLoader.equals(applicationClassLoader)) {
                    try {
                        // A failed deregistration is logged and the loop moves on, so the final
                        // success message prints regardless.
                        DriverManager.deregisterDriver(driver);
                    } catch (SQLException e) {
                        LOGGER.error("error while unregistering driver", e);
                    }
                }
        }
        logMessage("successfully unregistered the driver");
    }
    
    /**
     * @return the isJSONArraySupport
     */
    public static boolean isJSONArraySupport() {
        return isJSONArraySupport;
    }

    /**
     * @param isJSONArraySupport
     *            the isJSONArraySupport to set
     */
    public static void setJSONArraySupport(boolean isJSONArraySupport) {
        MiddlewareValidationListener.isJSONArraySupport = isJSONArraySupport;
    }
    
    /* Loads the migration properties from the .properties files in the migration folder */
    private static void initMigrationProperties() {

        // A non-null migrationProperties skips all the work, so a later call keeps the first
        // result.
        if (migrationProperties == null) {
            try {
                StringBuilder migrationPropsFilePath = new StringBuilder()
                        .append(ConfigPathUtil.getMiddlewareHome())
                        .append("/middleware/middleware-bootconfig/")
                        .append("migration");
                // The folder is <home>/middleware/middleware-bootconfig/migration.
                File migrationFolder = new File(
                        migrationPropsFilePath.toString());
                if (migrationFolder.exists()) {
                    FilenameFilter fileNameFilter = new FilenameFilter() {
                        public boolean accept(File dir, String name) {
                            // lastIndexOf > 0 rejects names with no dot and names whose only dot
                            // comes first, such as ".properties" itself. "a.PROPERTIES" is
                            // accepted because the extension compare ignores case.
                            if (name.lastIndexOf('.') > 0) {
                                /* get last index */
                                int lastIndex = name.lastIndexOf('.');
                                /* get extension from filename */
                                String extenstion = name.substring(lastIndex);
                                if (extenstion.equalsIgnoreCase(".properties"))
                                    return true;
                            }
                            return false;
                        }
                    };
                    // listFiles returns null if the path cannot be listed, which is handled by the
                    // else branch below.
                    File[] propertyFiles = migrationFolder
                            .listFiles(fileNameFilter);
                    ArrayList<InputStream> inStreamList = new ArrayList<InputStream>();
                    FileInputStream fis = null;
                    if (propertyFiles != null) {
                        LOGGER.debug("Found " + propertyFiles.length
                                + "\t property files for migrating");
                        // Every matching file is opened before parsing. A failure to open one goes
                        // to the outer catch, leaving migrationProperties null.
                        for (File aPropFile : propertyFiles) {
                            // creating fileinput stream
                            fis = new FileInputStream(aPropFile);
                            inStreamList.add(fis);
                            LOGGER.debug("Scanning Migration properties in "
                                    + aPropFile.getAbsolutePath());
                        }
                    } else {
                        LOGGER.debug(
                                "Migration property files are not found !");
                    }
                    // The files are chained into one stream and parsed as a single properties
                    // source. A key repeated across files therefore takes the value read last, in
                    // listFiles order.
                    if (inStreamList.size() > 0) {
                        // merging all the input stream into one
                        SequenceInputStream sequenceInputStream = new SequenceInputStream(
                                Collections.enumeration(inStreamList));
                        setMigrationProperties(PropertiesHelper
                                .loadQuietlyAndCloseStream(sequenceInputStream));
                    }
                    // This is logged even when no property files were found.
                    LOGGER.info("Succesfully read the migration properties");
                } else {
                    LOGGER.warn("Migration properties folder not found "
                            + migrationPropsFilePath + "...Skipping");
                }
            } catch (Exception e) {
                LOGGER.error(
                        "Exception occurred while reading the migrationpProperties file",
                        e);
            }

        }

    }

    public static Properties getMigrationProperties() {
        return migrationProperties;
    }

    public static void setMigrationProperties(Properties properties) {
        migrationProperties = properties;
    }
    public static String getMIDDLEWARE_HOME() {
        return ConfigPathUtil.getMiddlewareHome();
    }

	/**
	 * Startup messages go to standard output rather than LOGGER, and the first of them print
	 * before the log4j configuration is loaded.
	 */
	private static void logMessage(String message) {
		   System.out.println(message);
	}
    
     /**
      * Runs only when jndi.validation is "true", which defaults to false. It looks up
      * konycentral.datasource through the shared initial context, opens one connection to print
      * its URL, and checks the default device ids. Every failure is printed, and startup goes on.
      */
     private static void validateJndiDatasource(){
        // validate the lookup of the device db data source and its default devices
        String jndiValidationProp = ConfigUtility.getProperty("jndi.validation",
			"false");
        logMessage("jndi.validation property value in middleware.properties : " + jndiValidationProp);
        
        if ("true".equalsIgnoreCase(jndiValidationProp)) {		
			String deviceDBDatasource = ConfigUtility.getProperty("konycentral.datasource");
			logMessage("konycentral.datasource is " + deviceDBDatasource);
			
			if (deviceDBDatasource != null) {	
				logMessage("Looking up the datasource : "
						+ deviceDBDatasource);
				try {
					InitialContext context = MiddlewareDbManager.getInitialContext();				
					Object obj = context.lookup(deviceDBDatasource);								
					if (obj == null) {
						logMessage("FATAL ERROR : Null data source returned for : "
								+ deviceDBDatasource);
						
						// Afterwards getLoadKonyDeviceDBdataSource returns null instead of "true".
						setLoadKonyDeviceDBdataSource(null);
					} else {
						logMessage("Successfully located the datasource: "
								+ deviceDBDatasource + " Object " + obj);
						Connection connection = null;
						try {
							connection = ((DataSource) obj).getConnection();
							if (connection != null) {
								logMessage("Successfully validated the connection to "
										+ connection.getMetaData().getURL());
								
								try{
									ClientAPI clientAPI = new ClientAPI();									
									int deviceid = clientAPI.getDeviceIdByUserAgent("konyua");
									int devicercid = clientAPI.getDeviceIdByRichClientIdentifier("konyrc");
									// Both lookups must return these fixed expected ids for
									// validateKonyDeviceId to be set. Otherwise it stays null.
									if(deviceid == 2 && devicercid == 1){
										logMessage("Successfully validated deviceid and devicercid for the konyua and konyrc default devices");
										setValidateKonyDeviceId("Successfully validated deviceid and devicercid");
									}else{
										logMessage("FATAL ERROR: Incorrect deviceid (expected is 2 and actual is +" + deviceid + ") for konyua device OR in correct device rcid (expected is 1 and actual is +" + devicercid + ") for konyrc device." +
												   " Since the device db is not configured correctly middleware will not serve requests for UNKNOWN devices");
									}
									
								}catch (Exception e) {
									logMessage("FATAL ERRROR : Validating the default deviceid and devicercid " +  e.getMessage());
								}
							} else {
								logMessage("FATAL ERRROR : Null connection returned for datasource "
										+ deviceDBDatasource);
							}
						} catch (SQLException e) {
							logMessage("FATAL ERRROR : Getting a valid  connection for datasource "
									+ deviceDBDatasource + " message : " + e.getMessage());
						}finally {
							// The connection is closed whether validation passed or threw. The
							// initial context is not closed here; contextDestroyed closes it at
							// shutdown.
							Closer.closeQuietly(connection);
						}
					}
				} catch (NamingException e) {
					logMessage("FATAL ERROR : Locating the data source : "
							+ deviceDBDatasource + " message : " + e.getMessage());
				}				
		}
	}
     }
     
     
}
