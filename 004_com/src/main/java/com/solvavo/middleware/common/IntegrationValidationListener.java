/*
 * Servlet context listener that brings the middleware up and down. contextInitialized runs the
 * parent listener first. It then builds the tenant manager, registers observers, starts the event
 * controller and queue service, and publishes the services-manager supplier. After that it checks
 * the controller file and SSL settings, initializes connectors, loads migration properties, starts
 * monitoring and trace logs, and finally logs a health check. contextDestroyed stops the queue,
 * events, timers, metering and monitoring. It also deregisters JDBC drivers defined by this
 * listener's class loader and destroys the cache provider. Migration properties are kept in a
 * static field shared by every caller of getMigrationProperties.
 */
package com.solvavo.middleware.common;

import com.wellato.middleware.common.Closer;
import com.wellato.middleware.db.manager.DatabaseManagerFactory;
import com.wellato.mobilefabric.cache.director.CacheDirector;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.api.MTMWSupplierImpl;
import com.solvavo.middleware.api.MWSupplier;
import com.solvavo.middleware.api.MWSupplierImpl;
import com.solvavo.middleware.api.ServicesManagerHelper;
import com.solvavo.middleware.api.events.EventsClassLoaderObserver;
import com.solvavo.middleware.api.events.impl.EventController;
import com.solvavo.middleware.appservices.workflow.WorkflowSupplier;
import com.solvavo.middleware.cache.CacheUtils;
import com.solvavo.middleware.classloader.MiddlewareClassloaderFactory;
import com.solvavo.middleware.classloader.MiddlewareClassloaderManager;
import com.solvavo.middleware.classloader.Refresher;
import com.solvavo.middleware.classloader.resources.ConfigurationProperties;
import com.solvavo.middleware.config.CacheObserver;
import com.solvavo.middleware.config.DBConfigSubject;
import com.solvavo.middleware.connectors.SSLProperties;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterUtil;
import com.solvavo.middleware.connectors.utility.ConnectorUtils;
import com.solvavo.middleware.datasourcelogs.TracelogsInitializer;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.monitoring.EventMonitoringUtils;
import com.solvavo.middleware.monitoring.MonitoringInitializer;
import com.solvavo.middleware.monitoring.MonitoringUtils;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.tenant.ReadableTenantEnvManager;
import com.solvavo.middleware.tenant.TenantException;
import com.solvavo.middleware.tenant.WritableTenantEnvManager;
import com.solvavo.middleware.timer.KonyTimerScheduler;
import com.solvavo.middleware.timer.MiddlewareNodeInitializer;
import com.solvavo.middleware.tmsc.TemenosMeteringSvcMiddlewareInterface;
import com.solvavo.middleware.utilities.ConfigPathUtil;
import com.solvavo.middleware.utilities.TenantUtilities;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.apache.commons.lang3.StringUtils;

/**
 * Starting point for integration layer. It does all kinds of validation and
 * initialization.
 */
public class IntegrationValidationListener extends MiddlewareValidationListener {

	private static final Logger LOGGER = Logger.getLogger(IntegrationValidationListener.class);

	/**
	 * stores cache transport information
	 */
	public enum CacheTransportMode {
		PARAM_ONLY, COOKIE_ONLY, EITHER
	}

	/**
	 * Stays null until initMigrationProperties loads at least one file or setMigrationProperties
	 * is called.
	 */
	private static Properties migrationProperties;

	/**
	 * Validates the installation and initializes the middleware components.
	 */
	@Override
	public void contextInitialized(ServletContextEvent contextEvent) {
		super.contextInitialized(contextEvent);
		MiddlewareClassloaderFactory.getClassLoaderManager().register(new EventsClassLoaderObserver());
		ServletContext servletContext = contextEvent.getServletContext();

		String instanceId = MonitoringUtils.getInstanceId(servletContext.getRealPath("/WEB-INF"));

		// Returns null when TenantEnvManagerFactory throws TenantException; the exception is only
		// logged here.
		WritableTenantEnvManager<AppCache> writableTenantManager = getWritableTenantEnvManager();

		DBConfigSubject.getInstance().registerObserver(new CacheObserver(servletContext));

		initializeEvents();

		ReadableTenantEnvManager<AppCache> readableTenantManager = writableTenantManager.getReadableTenantEnvManager();

		// Makes the supplier available both as a servlet-context attribute and through
		// ServicesManagerHelper.
		setMiddlewareSupplier(servletContext, readableTenantManager);
		DataAdapterUtil.setDefaultMountPathForCloud();
		// The queue service is started on the reports data source, and contextDestroyed shuts it
		// down first.
		EnvironmentFactory.getEnvironment().getQueueService().start(DatabaseManagerFactory.getDatabaseManager().getReportsDataSource());

		MiddlewareNodeInitializer.initialize(instanceId);
		// Other components can read the read-only tenant manager from the context attribute
		// "tenantEnvManager".
		servletContext.setAttribute("tenantEnvManager", readableTenantManager);
		WorkflowSupplier.getInstance().setServletContext(servletContext);
		// A missing or unreadable controller file is only logged, so startup continues either way.
		validateControllerDef();

		if (CacheUtils.isSesionDistributed()) {
			LOGGER.D().debugLog(Logger.T, "Session is distributed");
		}

		// Trust store, key store and TLS settings are each checked separately.
		SSLProperties.TRUST_STORE.validateSslPathKey();
		SSLProperties.KEY_STORE.validateSslPathKey();
		SSLProperties.TLS_ALGO.validateConfig();

		ConnectorUtils.initialize();

		// Runs after the connectors are initialized; if migrationProperties is already set, the
		// load is skipped.
		initMigrationProperties();

		MonitoringInitializer.initialize(instanceId);

		TracelogsInitializer.initialize();

		LOGGER.I().infoLog(Logger.T, "Completed validation of middleware installation");
		TemenosMeteringSvcMiddlewareInterface.initTMSCLib();
		LOGGER.I().infoLog(Logger.T, "Middleware is running");
		// The cache director comes from the "cacheDirector" context attribute, the same attribute
		// contextDestroyed uses to destroy the provider.
		String healthCheckStr = readableTenantManager
				.getHealthCheck((CacheDirector) servletContext.getAttribute("cacheDirector"));
		LOGGER.I().infoLog(Logger.T, "Health Check Details: {}", healthCheckStr);
	}

	@Override
	public void contextDestroyed(ServletContextEvent contextEvent) {
		// The queue service and event controller stop before drivers are deregistered and the
		// database manager's initial context is closed.
		EnvironmentFactory.getEnvironment().getQueueService().shutdown();
		EventController.getInstance().shutdown();
		unregisterDriverManager();
		MiddlewareClassloaderFactory.clear();
		Closer.closeQuietly(DatabaseManagerFactory.getDatabaseManager().getInitialContext());
		ConnectorUtils.shutdown();
		ServletContext servletContext = contextEvent.getServletContext();
		CacheDirector cacheDirector = (CacheDirector) servletContext.getAttribute("cacheDirector");
		cacheDirector.destroyProvider();
		// The timer is stopped only when an admin data source exists and the scheduler has an
		// instance.
		if (DatabaseManagerFactory.getDatabaseManager().getAdminDataSource() != null
				&& KonyTimerScheduler.getInstance() != null) {
			// The timer is looked up by the web application's context path, so a context at "/app"
			// stops the timer named "/app".
			String timerName = contextEvent.getServletContext().getContextPath();
			KonyTimerScheduler.getInstance().stopTimer(timerName);
		}
		// Metering, node and monitoring shutdown run after the cache and timer steps.
		TemenosMeteringSvcMiddlewareInterface.finalizeTMSCLib();
		MiddlewareNodeInitializer.destroy();
		MonitoringInitializer.destroy();
		LOGGER.I().infoLog(Logger.T, "Middleware is stopped");
	}

	public static Properties getMigrationProperties() {
		return migrationProperties;
	}

	public static void setMigrationProperties(Properties migrationProperties) {
		IntegrationValidationListener.migrationProperties = migrationProperties;
	}

	/**
	 * Unregister the driver manager
	 */
	private void unregisterDriverManager() {
		LOGGER.I().infoLog(Logger.T, "Unregistering driver");
		// Only drivers whose class was defined by this listener's own class loader are
		// deregistered. Drivers from the bootstrap loader (null) or a parent loader stay
		// registered.
		ClassLoader applicationClassLoader = this.getClass().getClassLoader();
		Enumeration<Driver> driverEnumeration = DriverManager.getDrivers();
		Driver driver;
		ClassLoader driverClassLoader;
		while (driverEnumeration.hasMoreElements()) {
			driver = driverEnumeration.nextElement();
			driverClassLoader = driver.getClass().getClassLoader();
			if (driverClassLoader != null && driverClassLoader.equals(applicationClassLoader)) {
				try {
					DriverManager.deregisterDriver(driver);
				} catch (SQLException e) {
					LOGGER.E().errorLog(Logger.T, "Error while unregistering driver", e);
				}
			}
		}
		LOGGER.I().infoLog(Logger.T, "Successfully unregistered the driver");
	}

	/**
	 * Reads all the property files from the migration folder under the middleware
	 * boot config directory and stores all of them in a single properties object.
	 * This property object is then set to a static field and that value can be
	 * accessed using getMigrationProperties().
	 */
	private static void initMigrationProperties() {
		// If loading fails or finds no files, the field stays null and a later call tries again.
		if (migrationProperties == null) {
			try {
				// The boot config directory is joined with "migration" without adding a separator,
				// so "/conf/" gives "/conf/migration".
				String migrationPropsFilePath = ConfigPathUtil.getMiddlewareBootConfigDir() + "migration";
				File migrationFolder = new File(migrationPropsFilePath);
				if (migrationFolder.exists()) {
					FilenameFilter fileNameFilter = new FilenameFilter() {
						public boolean accept(File dir, String name) {
							boolean includeFile = false;
							// Requires a dot after the first character. "a.PROPERTIES" matches
							// because the extension compare ignores case, while ".properties" (dot
							// at index 0) and "a.properties.bak" are rejected.
							if (name.lastIndexOf('.') > 0) {
								// get last index for '.' char
								int lastIndex = name.lastIndexOf('.');
								// get extension
								String extension = name.substring(lastIndex);
								// match path name extension
								if (".properties".equalsIgnoreCase(extension)) {
									includeFile = true;
								}
							}
							return includeFile;
						}
					};
					// listFiles returns null on an I/O error or when the path is not a directory,
					// and that case is handled below.
					File[] propertyFiles = migrationFolder.listFiles(fileNameFilter);
					ArrayList<InputStream> inStreamList = new ArrayList<>();
					InputStream inStream;
					FileInputStream fis = null;
					if (propertyFiles != null) {
						LOGGER.D().debugLog(Logger.T, "Found {} property files for migrating",
								propertyFiles.length);
						for (File aPropFile : propertyFiles) {
							fis = new FileInputStream(aPropFile);
							inStream = fis;
							inStreamList.add(inStream);
							inStreamList.add(new ByteArrayInputStream(new byte[] { '\n' }));
							LOGGER.D().debugLog(Logger.T, "Scanning migration properties in {}",
									aPropFile.getAbsolutePath());
						}
					} else {
						LOGGER.D().debugLog(Logger.T, "Migration property files are not found");
					}

					// With no matching files nothing is loaded and migrationProperties stays null,
					// though the success message below is still logged.
					if (inStreamList.size() > 0) {
						// All files are read as one concatenated stream, so a key found in several
						// files takes the value from whichever file comes later in listing order,
						// and that order is not guaranteed. A line break follows each file, so
						// lines from different files stay separate.
						SequenceInputStream sequenceInputStream = new SequenceInputStream(
								Collections.enumeration(inStreamList));
						// Closing a SequenceInputStream closes each stream it has not finished
						// reading, so every opened file stream is closed through this call.
						setMigrationProperties(PropertiesHelper.loadQuietlyAndCloseStream(sequenceInputStream));
					}

					LOGGER.I().infoLog(Logger.T, "Succesfully read the migration properties");
				} else {
					LOGGER.W().warnLog(Logger.T, "Migration properties folder not found {}. Skipping.",
							migrationPropsFilePath);
				}
			} catch (Exception e) {
				LOGGER.E().errorLog(Logger.T,
						"Exception occurred while reading the migration properties file", e);
			}
		}
	}

	private static void initializeEvents() {
		EventController eventController = EventController.getInstance();
		// Registers the monitoring update method as an observer before the controller is started.
		eventController.addEventMonitoringObserver(EventMonitoringUtils::updateEventMonitoringData);
		eventController.start();
	}

	/**
	 * 
	 * @return WritableTenantEnvManager, or null if it could not be initialized
	 */
	private static WritableTenantEnvManager<AppCache> getWritableTenantEnvManager() {
		WritableTenantEnvManager<AppCache> writableTenantManager = null;
		try {
			writableTenantManager = TenantEnvManagerFactory.getTenantManager();
		} catch (TenantException e) {
			LOGGER.E().errorLog(Logger.T, "Error while initializing tenant manager", e);
		}
		return writableTenantManager;
	}

	/**
	 * Setting the middleware supplier in servlet context.This pattern takes care of
	 * single tenancy and multi tenancy both.If single tenancy,then an instance of
	 * MWSupplierImpl is set and if multi tenancy,then an instance of
	 * MTMWSupplierImpl is set.
	 */
	private static void setMiddlewareSupplier(ServletContext servletContext,
			ReadableTenantEnvManager<AppCache> readableTenantEnvManager) {
		try {
			// A non-blank identifier selects single-tenant mode. That tenant's configuration
			// properties are then registered with the class loader refresher as the
			// ConfigurationProperties resource, and MWSupplierImpl is used. A blank identifier
			// selects MTMWSupplierImpl.
			String singleTenantIdentifier = TenantUtilities.getSingleTenantIdentifier(readableTenantEnvManager);
			MiddlewareClassloaderManager classLoaderManager = MiddlewareClassloaderFactory.getClassLoaderManager();
			Refresher classLoaderManagersRefersher = classLoaderManager.getRefresher();
			if (StringUtils.isNotBlank(singleTenantIdentifier)) {
				classLoaderManagersRefersher.addResource(ConfigurationProperties.class, readableTenantEnvManager
						.getTenantBean(singleTenantIdentifier).getConfigurationProperties());
				servletContext.setAttribute("FABRIC_SERVICES_MANAGER_SUPPLIER",
						new MWSupplierImpl(servletContext));
			} else {
				servletContext.setAttribute("FABRIC_SERVICES_MANAGER_SUPPLIER",
						new MTMWSupplierImpl(servletContext));
			}
			// Reads the supplier back from the context attribute set in either branch and hands it
			// to ServicesManagerHelper.
			ServicesManagerHelper.setServicesManagerSupplier(
					(MWSupplier) servletContext.getAttribute("FABRIC_SERVICES_MANAGER_SUPPLIER"));
		} catch (MiddlewareException e) {
			LOGGER.E().errorLog(Logger.T, "Error while loading jars", e);
		}

	}

	/**
	 * Checks for the availability and readability of the data controller config
	 * file. If any error occurs, logs a message and also continues further.
	 */
	private static void validateControllerDef() {
		String controllerDef = ConfigPathUtil.getDataControllerConfigFilePath();
		File cprops = new File(controllerDef);
		// The file must both exist and be readable to count as valid.
		if (cprops.exists() && cprops.canRead()) {
			LOGGER.I().infoLog(Logger.T, "Successfully validated the availability the of ControllerDef at {}",
					cprops.getAbsolutePath());
		} else {
			LOGGER.E().errorLog(Logger.T,
					"Unable to locate the file {}. Please make sure it is available and readable.",
					cprops.getAbsolutePath());
		}
	}
}
