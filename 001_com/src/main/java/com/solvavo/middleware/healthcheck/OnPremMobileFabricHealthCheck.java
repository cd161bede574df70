/*
 * Runs health checks for an on-premises deployment and lists the studio apps recorded in the admin
 * database. getHealthCheckStatus runs its checks in a fixed order: the reports data source (admins
 * only), the admin data source, memcache when enabled, the reporting queue unless ignoreQueue is
 * set, and the storage data source last. validateTopic adds its result bean to the list returned
 * by getHealthCheckBeanList. getDeployedApps queries the app info table directly through the admin
 * data source.
 */
package com.solvavo.middleware.healthcheck;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.common.Closer;
import com.solvavo.middleware.connectors.logservice.QueueService;
import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.environment.MiddlewareDbManager;
import com.solvavo.middleware.environment.impl.AbstractEnvironment;
import com.solvavo.middleware.exceptions.MiddlewareDbException;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.utilities.ConfigUtility;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class OnPremMobileFabricHealthCheck extends AbstractAppHealthCheck {

	private static final Logger LOGGER = Logger.getLogger(OnPremMobileFabricHealthCheck.class);

	/**
	 * Holds the bean from the most recent topic check; validateTopic replaces it on each call
	 * before adding it to the list.
	 */
	private AppHealthCheckBean healthCheckObj = null;

	@Override
	public void getHealthCheckStatus(boolean isAdmin, boolean ignoreQueue, TenantBean<AppCache> tenantBean) {
		
		// The reports database is checked only for admin callers, while the admin database is
		// checked on every call.
		if (isAdmin) {
			validateAccessToJNDIDataSource(getReportsJNDIName(), "Access to Reports DB", "Reports Data Source");
		}	
		validateAccessToJNDIDataSource(getAdminJNDIName(), "Access to Admin DB", "Admin Data Source");
		
		if (isMemCacheEnabled()) {
			validateMemcacheCluster(isAdmin);
		}
		
		if (!ignoreQueue) {
			validateTopic(isAdmin);
		}

		// Access to the storage data source
		validateAccessToStorageDataSource("Access to Storage DB", "Storage Data Source");
	}
	
	/**
	 * Status is PASSED when the push returns true, FAILED when it returns false or throws, and
	 * DISABLED when metrics.logging is not "true" (case-insensitive); every call adds exactly one
	 * bean.
	 */
	void validateTopic(boolean isAdmin) {
		healthCheckObj = new AppHealthCheckBean();
		healthCheckObj.setHealthMessage("Access to Reporting Queue");
		String metricsLogging = getPropertyFromConfig("metrics.logging");
		if (metricsLogging != null && metricsLogging.equalsIgnoreCase("true")) {// Checking for the metrics feature enabling
			try {
				QueueService queueService = getEnvironment().getQueueService();
				if (queueService.pushMessage(testMsgForQueue())) {
					LOGGER.info("SUCCESSFUL : Access to Reporting Topic is validated ");
					healthCheckObj.setHealthStatus("PASSED");
				} else {
					LOGGER.info("ERROR : Unable to Validate the Reporting Topic ");
					healthCheckObj.setHealthStatus("FAILED");
				}
			} catch (Exception ex) {
				LOGGER.error("ERROR:: while queue url look up", ex);
				healthCheckObj.setHealthStatus("FAILED");
			}
		} else {
			healthCheckObj.setHealthStatus("DISABLED");
		}
		getHealthCheckBeanList().add(healthCheckObj);
	}
	
	/**
	 * Protected and non-final, so a subclass can return its own value instead of reading
	 * ConfigUtility.
	 */
	protected String getPropertyFromConfig(String key) {
		return ConfigUtility.getProperty(key, "true");
	}

	/**
	 * To get environment instance
	 * 
	 * @return the current environment
	 */
	@Override
	protected Environment getEnvironment() {
		return EnvironmentFactory.getEnvironment();
	}

	@Override
	public Set<AppVersion> getDeployedApps(TenantBean<AppCache> tenantBean) {
		LOGGER.debug("Fetching the studio apps files from Database");
		Connection conn = null;
		ResultSet rs = null;
		Statement statement = null;
		Set<AppVersion> appVersions = new HashSet<AppVersion>();
		try {
			// Without an admin data source no query runs and an empty set is returned.
			if (MiddlewareDbManager.getAdminDataSource() != null) {
				conn = MiddlewareDbManager.getConnection(MiddlewareDbManager.getAdminDataSource());
				statement = conn.createStatement();
				rs = statement.executeQuery("select * from " + AbstractEnvironment.APP_INFO_TABLE
				        + " where service_category = 'StudioService' ");
				while (rs.next()) {
					String appID = rs.getString(AbstractEnvironment.APP_ID);
					String version = rs.getString(AbstractEnvironment.APP_VERSION);
					// A null or blank version becomes "1.0"; for example, a row with app ID "x"
					// and an empty version yields AppVersion("x", "1.0").
					if (!StringUtils.isNotBlank(version))
						version = "1.0";
					appVersions.add(new AppVersion(appID, version));
				}
			}
		} catch (SQLException | MiddlewareDbException e) {
		    LOGGER.error("Error Fetching service definition files from Database", e);
		} finally {
			// Closes the result set, statement and connection in the reverse of the order they
			// were opened.
			Closer.closeAllQuietly(rs,statement,conn);
		}
		return appVersions;
	}
}
