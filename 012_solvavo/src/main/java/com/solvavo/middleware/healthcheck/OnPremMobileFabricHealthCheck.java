/*
 * Runs a fixed sequence of health checks for an on-premises deployment and lists the Studio apps
 * recorded in the admin database. Each check records its result in the inherited health-check bean
 * list. The reports database check runs only for admins, the memcache check only when it is
 * enabled, and the queue check only when the caller does not skip it. The queue check reads a
 * config flag and pushes a test message through the environment's queue service. The app listing
 * reads each app's id and version over a JDBC connection that is closed in all cases.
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

/**
 * Health check implementation class to check configuration of an on-premises environment.
 */
public class OnPremMobileFabricHealthCheck extends AbstractAppHealthCheck {

    private static final Logger LOGGER = Logger.getLogger(OnPremMobileFabricHealthCheck.class);
    /**
     * Replaced on every validateTopic call, so the same instance holds only the latest queue
     * result.
     */
    private AppHealthCheckBean healthCheckObj = null;

    @Override
    public void getHealthCheckStatus(boolean isAdmin, boolean ignoreQueue, TenantBean tenantBean) {
        // The order here sets the order of entries in the bean list. The reports DB is checked
        // only for admin callers.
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
        validateAccessToStorageDataSource("Access to Storage DB", "Storage Data Source");

    }

    void validateTopic(boolean isAdmin) {
        healthCheckObj = new AppHealthCheckBean();
        healthCheckObj.setHealthMessage("Access to Reporting Queue");
        String metricsLogging = getPropertyFromConfig("metrics.logging");
        // Matching ignores case, so "TRUE" also enables the check. Null or any other value gives
        // DISABLED without touching the queue.
        if(metricsLogging != null && metricsLogging.equalsIgnoreCase("true")) {
            try {
                QueueService queueService = getEnvironment().getQueueService();
                // A false return from the push means FAILED, the same as an exception.
                if (queueService.pushMessage(testMsgForQueue())) {
                    LOGGER.info("SUCCESSFUL : Access to Reporting Topic is validated ");
                    healthCheckObj.setHealthStatus("PASSED");

                }
                else {
                    LOGGER.info("ERROR : Unable to Validate the Reporting Topic ");
                    healthCheckObj.setHealthStatus("FAILED");

                }
            }
            catch (Exception ex) {
                // On an exception, the bean is still added below with a FAILED status.
                LOGGER.error("ERROR:: while queue url look up", ex);
                healthCheckObj.setHealthStatus("FAILED");
            }
        } else {
            healthCheckObj.setHealthStatus("DISABLED");
        }
        // Runs on all three paths, so each call adds exactly one entry.
        getHealthCheckBeanList().add(healthCheckObj);

    }

    protected String getPropertyFromConfig(String key) {
        // Overridable so the flag lookup can be replaced.
        return ConfigUtility.getProperty(key, "true");
    }

    @Override
    protected Environment getEnvironment() {
        return EnvironmentFactory.getEnvironment();

    }

    /**
     * Method to fetch the deployed app ids.
     */
    @Override
    public Set<AppVersion> getDeployedApps(TenantBean tenantBean) {
        LOGGER.debug("Fetching the studio apps files from Database");
        Connection conn = null;
        ResultSet rs = null;
        Statement statement = null;
        Set<AppVersion> appVersions = new HashSet<AppVersion>();
        try {
            // When no admin data source is configured, no query runs and the empty set is
            // returned.
            if (MiddlewareDbManager.getAdminDataSource() != null) {
                conn = MiddlewareDbManager.getConnection(MiddlewareDbManager.getAdminDataSource());
                statement = conn.createStatement();
                rs = statement.executeQuery("select * from " + AbstractEnvironment.APP_INFO_TABLE
                                + " where service_category = 'StudioService' ");
                while (rs.next()) {
                    String appID = rs.getString(AbstractEnvironment.APP_ID);
                    String version = rs.getString(AbstractEnvironment.APP_VERSION);
                    // Reads as "version is blank". A null, empty or whitespace-only version
                    // becomes "1.0", so a row ("app1", null) yields AppVersion("app1", "1.0").
                    if (!StringUtils.isNotBlank(version)) {
                        version = "1.0";
                    }
                    appVersions.add(new AppVersion(appID, version));
                }
            }
        }
        catch (SQLException | MiddlewareDbException e) {
            LOGGER.error("Error Fetching service definition files from Database", e);
            // Returns the apps gathered before the failure. The finally block still closes the
            // result set, statement and connection.
            return appVersions;
        }
        finally {
            Closer.closeAllQuietly(rs, statement, conn);
        }
        return appVersions;
    }

}
