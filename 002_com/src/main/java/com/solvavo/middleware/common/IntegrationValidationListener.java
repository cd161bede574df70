/*
 * Sets up the middleware when the web application starts and tears it down when it stops. Startup
 * runs the base-class checks, then builds the tenant manager, cache director, event controller and
 * class loaders, and then checks configuration, mostly by logging each result and carrying on.
 * Objects that later code needs are shared as servlet context attributes ("cacheDirector",
 * "FABRIC_SERVICES_MANAGER_SUPPLIER", "tenantEnvManager"), and migration properties are kept in a
 * static field. Shutdown releases queue, event, JDBC driver, class loader, connector, cache, timer
 * and monitoring resources in a fixed order.
 */
package com.solvavo.middleware.common;

import com.wellato.mobilefabric.cache.director.CacheDirector;
import com.solvavo.devicecentral.client.ClientAPI;
import com.solvavo.middleware.api.MTMWSupplierImpl;
import com.solvavo.middleware.api.MWSupplierImpl;
import com.solvavo.middleware.api.events.impl.EventController;
import com.solvavo.middleware.cache.CacheUtils;
import com.solvavo.middleware.classloader.MiddlewareClassloaderFactory;
import com.solvavo.middleware.classloader.MiddlewareClassloaderManager;
import com.solvavo.middleware.classloader.Refresher;
import com.solvavo.middleware.classloader.resources.ConfigurationProperties;
import com.solvavo.middleware.config.CacheObserver;
import com.solvavo.middleware.config.DBConfigSubject;
import com.solvavo.middleware.connectors.ConnectorUtils;
import com.solvavo.middleware.connectors.SSLProperties;
import com.solvavo.middleware.connectors.logservice.MetricsUtils;
import com.solvavo.middleware.datasourcelogs.TracelogsInitializer;
import com.solvavo.middleware.tenant.TenantException;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.environment.MiddlewareDbManager;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.monitoring.EventMonitoringUtils;
import com.solvavo.middleware.monitoring.MonitoringInitializer;
import com.solvavo.middleware.monitoring.MonitoringUtils;
import com.solvavo.middleware.tenant.ReadableTenantEnvManager;
import com.solvavo.middleware.tenant.WritableTenantEnvManager;
import com.solvavo.middleware.timer.KonyTimerScheduler;
import com.solvavo.middleware.timer.MiddlewareNodeInitializer;
import com.solvavo.middleware.utilities.ConfigPathUtil;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.TenantUtilities;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IntegrationValidationListener extends MiddlewareValidationListener {

	private static final Logger LOGGER = LogManager.getLogger(IntegrationValidationListener.class);
	private static final String CLOUD_EFS_MOUNT_PATH = "/mnt/shared/kony";
	/**
	 * Stays null until initMigrationProperties reads at least one file, and stays null if the
	 * folder is missing or holds no matching files. Because loading is guarded by this null check,
	 * it happens at most once per loaded class unless the setter clears it.
	 */
	private static Properties migrationProperties;
	public enum CacheTransportMode {
		PARAM_ONLY,
		COOKIE_ONLY,
		EITHER
	}
	
	@Override
	public void contextInitialized(ServletContextEvent contextEvent) {

		// Runs first so the base-class validation happens before any service in this class is
		// built.
		super.contextInitialized(contextEvent);

		ServletContext servletContext = contextEvent.getServletContext();


		// The queue service is only looked up when metrics are on, and success is logged only if
		// it is non-null; a null service is not logged.
		if (MetricsUtils.isMetricsEnabled()) {
			if(EnvironmentFactory.getEnvironment().getQueueService() != null) {
				LOGGER.info("JMSLogService/SQSLogService initialization is successful");
			}
		} else {
			LOGGER.info("JMSLogService/SQSLogService initialization is skipped as metrics is turned off");
		}


		WritableTenantEnvManager writableTenantManager = null;
		try {
			writableTenantManager = TenantEnvManagerFactory.getTenantManager();
		} catch (TenantException e) {
			LOGGER.error("Error while initializing tenant manager", e);
		}

		// Kept as a context attribute so contextDestroyed can fetch the same director and destroy
		// its provider; the health check at the end of startup also uses it.
		CacheDirector director = CacheUtils.createCacheDirector();

		servletContext.setAttribute("cacheDirector", director);

		DBConfigSubject.getInstance().registerObserver(new CacheObserver(servletContext));
		initializeEvents();

		ReadableTenantEnvManager readableTenantEnvManager = writableTenantManager.getReadableTenantEnvManager();
		try{
			// A non-blank single-tenant identifier selects single-tenant mode: that tenant's
			// ConfigurationProperties are added to the refresher and MWSupplierImpl is stored.
			// Otherwise MTMWSupplierImpl is stored. build() runs after the resource is added, but
			// a MiddlewareException thrown earlier in the block skips both the attribute and the
			// build.
			String singleTenantIdentifier = TenantUtilities.getSingleTenantIdentifier(readableTenantEnvManager);
			MiddlewareClassloaderManager classLoaderManager = MiddlewareClassloaderFactory.getClassLoaderManager();
			Refresher classLoaderManagersRefersher = classLoaderManager.getRefresher();
			if (StringUtils.isNotBlank(singleTenantIdentifier)) {
				classLoaderManagersRefersher.addResource(ConfigurationProperties.class, readableTenantEnvManager.getTenantBean(singleTenantIdentifier).getConfigurationProperties());
				servletContext.setAttribute("FABRIC_SERVICES_MANAGER_SUPPLIER", new MWSupplierImpl(servletContext));
			} else {
				servletContext.setAttribute("FABRIC_SERVICES_MANAGER_SUPPLIER", new MTMWSupplierImpl(servletContext));
			}
			classLoaderManagersRefersher.build();
		} catch(MiddlewareException e){
			LOGGER.error("Error while loading jars", e);
		}
		// In cloud mode, registers the mount path in configuration before the node and monitoring
		// initializers run.
		setDefaultMountPathForCloud();
		// The same instance id, derived from the WEB-INF real path, is passed to both the node
		// initializer and the monitoring initializer.
		String instanceId = MonitoringUtils.getInstanceId(servletContext.getRealPath("/WEB-INF"));
		MiddlewareNodeInitializer.initialize(instanceId);
		// The background timer (admin datasource present, services war or web app) is started by
		// MWServlet.init through TimerUtils.createBackgroundTimerInAsync, with the same tenant
		// manager; starting it here as well would schedule a second timer under the same name.

		// Stored only after the class loaders are set up.
		servletContext.setAttribute("tenantEnvManager", readableTenantEnvManager);
		// Does nothing unless jndi.validation is "true".
		validateJndiDatasource();
		// Validate the DataController configuration def.
		String controllerDef = ConfigPathUtil.getDataControllerConfigFilePath();
		File cprops = new File(controllerDef);

		// A missing or unreadable file is only logged; startup goes on.
		if (cprops.exists() && cprops.canRead()) {
			LOGGER.info("Successfully validated the availability the of ControllerDef at {}",cprops.getAbsolutePath());
		} else {
			LOGGER.error("Unable to locate the file {}. Please make sure it is available and readable.",cprops.getAbsolutePath());
		}

		// Validate the capabilities configured.
		String capabilityList = ConfigUtility.getProperty("konycentral.capabilitylist");
		if (StringUtils.isBlank(capabilityList)) {
			LOGGER.error("Unable to find {} property", "konycentral.capabilitylist");
		} else {
			LOGGER.info("Successfully validated the {}", "konycentral.capabilitylist");
		}
		if(CacheUtils.isSesionDistributed()){
			//When the session is distributed, validate the existence of the richclient deployment/publish directories
			LOGGER.debug("Session is distributed");

			// Validate the existence of RC deployment directory for server
			// based publish.
			String richClientDeployDir = "richclient.deploy";
			LOGGER.info("Looking up for {} property", richClientDeployDir);
			String rcdeployProperty = ConfigUtility.getProperty(richClientDeployDir);
			// Example: with middleware home "/opt/mw" and property "apps/rc", this gives
			// "/opt/mw/apps/rc", and a trailing File.separator is then appended. When the property
			// is absent, "/var/apps" is used as is, without the separator.
			String rcdeploy = rcdeployProperty == null ? null : ConfigPathUtil.getMiddlewareHome() + "/" + rcdeployProperty;
			rcdeploy = (rcdeploy == null ? "/var/apps" : (rcdeploy.endsWith(File.separator) ? rcdeploy : rcdeploy
					+ File.separator));
			// In cloud mode the directory check is skipped, but the path is still computed.
			if(!isCloudSupport()){
				cprops = new File(rcdeploy);
				if (cprops.exists() && cprops.canRead()) {
					LOGGER.info("Successfully validated the availability of Rich client deployments/publishing directory at {}",cprops.getAbsolutePath());
				} else {
					LOGGER.error("Unable to locate the rich client deployment directory {}. Rich client deployments/publishing will not work on this server.",cprops.getAbsolutePath());
				}
			}
		}
		SSLProperties.TRUST_STORE.validateSslPathKey();
		SSLProperties.KEY_STORE.validateSslPathKey();
		SSLProperties.TLS_ALGO.validateConfig();

		ConnectorUtils.initialize();
		// Reads migration properties once, after connectors are initialized and before monitoring
		// and trace logs start.
		initMigrationProperties();
		MonitoringInitializer.initialize(instanceId);
		TracelogsInitializer.initialize();
		LOGGER.info("Completed validation of middleware installation");
		LOGGER.info("Middleware is running");
		// The health check uses the cache director created above.
		String healthCheckStr = readableTenantEnvManager.getHealthCheck(director);
		LOGGER.info("Health Check Details: {}", healthCheckStr);
	}

	@Override
	public void contextDestroyed(ServletContextEvent contextEvent) {

		// The queue service is destroyed first, but its client is shut down only near the end,
		// after the timer and node are stopped.
		if(EnvironmentFactory.getEnvironment().getQueueService() != null) {
			EnvironmentFactory.getEnvironment().getQueueService().destroy();
		}
		EventController.getInstance().shutdown();

		// Drivers are deregistered before the class loaders are cleared and the shared
		// InitialContext is closed.
		unregisterDriverManager();
		MiddlewareClassloaderFactory.clear();
		Closer.closeQuietly(MiddlewareDbManager.getInitialContext());
		ConnectorUtils.shutdown();
		ServletContext servletContext = contextEvent.getServletContext();
		// Retrieves the director stored during contextInitialized.
		CacheDirector cacheDirector = (CacheDirector) servletContext.getAttribute("cacheDirector");
		cacheDirector.destroyProvider();
		// The timer name is the context path, and it is stopped only when both an admin datasource
		// and a scheduler instance exist.
		if(MiddlewareDbManager.getAdminDataSource() != null && KonyTimerScheduler.getInstance() != null) {
			String timerName = contextEvent.getServletContext().getContextPath();
			KonyTimerScheduler.getInstance().stopTimer(timerName);
		}
		MiddlewareNodeInitializer.destroy();

		//to shut down the queue client
		if(EnvironmentFactory.getEnvironment().getQueueService() != null) {
			EnvironmentFactory.getEnvironment().getQueueService().shutdownQueueClient();
		}

		LOGGER.info("Middleware is stopped");
		// Monitoring is stopped last, after the stopped message is logged.
		MonitoringInitializer.destroy();
	}

	/**
	 * Deregisters only drivers whose class loader equals this class's loader. Drivers with a null
	 * loader or loaded elsewhere are left registered. A failed deregistration is logged and the
	 * loop continues, and the final message is logged either way.
	 */
	private void unregisterDriverManager() {
		LOGGER.info("Unregistering driver");
		ClassLoader applicationClassLoader = getClass().getClassLoader();
		Enumeration<Driver> driverEnumeration = DriverManager.getDrivers();
		while (driverEnumeration.hasMoreElements()) {
			Driver driver = driverEnumeration.nextElement();
			ClassLoader driverClassLoader = driver.getClass().getClassLoader();
			if (driverClassLoader != null && driverClassLoader.equals(applicationClassLoader)) {
				try {
					DriverManager.deregisterDriver(driver);
				} catch (SQLException e) {
					LOGGER.error("Error while unregistering driver", e);
				}
			}
		}
		LOGGER.info("Successfully unregistered the driver");
	}

	private static void initMigrationProperties() {
		if (migrationProperties == null) {
			try {
				// The boot config dir and "migration" are joined directly, with no separator added
				// here.
				String migrationPropsFilePath = ConfigPathUtil.getMiddlewareBootConfigDir() + "migration";
				File migrationFolder = new File(migrationPropsFilePath);
				if (migrationFolder.exists()) {

					FilenameFilter fileNameFilter = new FilenameFilter() {
						@Override
						public boolean accept(File dir, String name) {
							// Accepts names whose text from the last dot on equals ".properties",
							// ignoring case. A dot at index 0 is rejected, so ".properties" itself
							// is excluded. Example: "a.PROPERTIES" passes and "x.properties.bak"
							// fails.
							if (name.lastIndexOf('.') > 0) {
								int lastIndex = name.lastIndexOf('.');
								String extenstion = name.substring(lastIndex);
								if (extenstion.equalsIgnoreCase(".properties")) {
									return true;
								}
							}
							return false;
						}
					};

					File[] propertyFiles = migrationFolder.listFiles(fileNameFilter);
					ArrayList<InputStream> inStreamList = new ArrayList<InputStream>();
					FileInputStream fis = null;

					if (propertyFiles != null) {
						LOGGER.debug("Found {} property files for migrating", propertyFiles.length);
						for (File aPropFile : propertyFiles) {
							fis = new FileInputStream(aPropFile);
							inStreamList.add(fis);
							// The newline keeps the last line of one file from joining the first
							// line of the next. Example: "k1=v1" without a trailing newline
							// followed by "k2=v2" would otherwise read as "k1=v1k2=v2". For
							// duplicate keys, the file read later wins, and listFiles gives no
							// guaranteed order.
							inStreamList.add(new ByteArrayInputStream(new byte[] { '\n' }));
							LOGGER.debug("Scanning migration properties in {}", aPropFile.getAbsolutePath());
						}
					} else {
						LOGGER.debug("Migration property files are not found");
					}

					// With no matching files nothing is set, so the field stays null; the success
					// message below is logged anyway.
					if (inStreamList.size() > 0) {
						SequenceInputStream sequenceInputStream = new SequenceInputStream(
								Collections.enumeration(inStreamList));
						setMigrationProperties(PropertiesHelper.loadQuietlyAndCloseStream(sequenceInputStream));
					}
					LOGGER.info("Succesfully read the migration properties");
				} else {
					LOGGER.warn("Migration properties folder not found {}. Skipping.", migrationPropsFilePath);
				}

			} catch (Exception e) {
				LOGGER.error("Exception occurred while reading the migration properties file", e);
			}
		}
	}

	/**
	 * Returns null until migration properties have been loaded or set.
	 */
	public static Properties getMigrationProperties() {
		return IntegrationValidationListener.migrationProperties;
	}

	public static void setMigrationProperties(Properties migrationProperties) {
		IntegrationValidationListener.migrationProperties = migrationProperties;
	}

	private static void initializeEvents() {
		EventController eventController = EventController.getInstance();
		// The monitoring observer is added before start so it receives events from the beginning.
		eventController.addEventMonitoringObserver(EventMonitoringUtils::updateEventMonitoringData);
		eventController.start();
	}

	private static void validateJndiDatasource() {
		//Check whether we need to check JNDI configuration and the database
		String jndiValidationProp = ConfigUtility.getProperty("jndi.validation", "false");
		LOGGER.info("jndi.validation property value in middleware.properties : {}", jndiValidationProp);

		// Only "true" in any letter case enables the check, so the default "false" and any other
		// value skip it.
		if(!"true".equalsIgnoreCase(jndiValidationProp)){
			//Skip jndi validation if property set to something other than true
			return;
		}

		String deviceDBDatasource = ConfigUtility.getProperty("konycentral.datasource");
		LOGGER.info("konycentral.datasource is {}", deviceDBDatasource);
		// A missing datasource name skips the lookup without logging an error.
		if (deviceDBDatasource != null) {
			LOGGER.info("Looking up the datasource : {}", deviceDBDatasource);
			try {
				InitialContext context = MiddlewareDbManager.getInitialContext();
				Object obj = context.lookup(deviceDBDatasource);

				if (obj == null) {
					LOGGER.error("Null data source returned for : {}", deviceDBDatasource);
				} else {
					LOGGER.error("Successfully located the datasource: {} Object {}", deviceDBDatasource, obj);
					Connection connection = null;
					try {
						// The connection only proves the datasource is reachable, and the finally
						// block always closes it.
						connection = ((DataSource)obj).getConnection();
						if (connection != null) {
							LOGGER.info("Successfully validated the connection to {}", connection.getMetaData().getURL());
							try {
								// Fetch deviceid and devicercid from database for 'konyua' and 'konyrc'
								//Verify the same with 1 an 2 and log
								ClientAPI clientAPI = new ClientAPI();
								int deviceid = clientAPI.getDeviceIdByUserAgent("konyua");
								int devicercid = clientAPI.getDeviceIdByRichClientIdentifier("konyrc");
								// The log message states the expected ids: 2 for the "konyua" user
								// agent and 1 for the "konyrc" identifier. Any other pair is
								// logged as a misconfigured device DB, and failures in the lookup
								// are caught and logged.
								if (deviceid == 2 && devicercid == 1) {
									LOGGER.info("Successfully validated deviceid and devicercid for the konyua and konyrc default devices");
								}else {
									LOGGER.error("Incorrect deviceid (expected is 2 and actual is {}) for konyua device OR in correct device rcid (expected is 1 and actual is {}) for konyrc device. Since the device db is not configured correctly middleware will not serve requests for UNKNOWN devices", deviceid, devicercid);
								}

							} catch (Exception e) {
								LOGGER.error("Validating the default deviceid and devicercid", e);
							}
						}else{
							LOGGER.error("Null connection returned for datasource {}", deviceDBDatasource);
						}
					} catch (SQLException e) {
						LOGGER.error("Getting a valid  connection for datasource {} message : {}", deviceDBDatasource, e.getMessage());
					} finally {
						Closer.closeQuietly(connection);
					}
				}
			} catch (NamingException e) {
				LOGGER.error("Locating the data source : {} message : {}", deviceDBDatasource, e.getMessage());
			}
		}
	}

	private void setDefaultMountPathForCloud() {
		// Only in cloud mode is KONY_SERVER_FSA_MOUNT_PATH added to the configuration, using the
		// fixed mount path constant.
		if(isCloudSupport()) {
			LOGGER.debug("Cloud mode enabled");
			ConfigUtility.addPropertyInMapConfiguration("KONY_SERVER_FSA_MOUNT_PATH", CLOUD_EFS_MOUNT_PATH);
		}
	}



}
