/*
 * Runs the on-premises health checks. The admin data source is always checked and the reports data
 * source only for admins. The cache is checked only when sessions are distributed, the reporting
 * topic unless the queue is ignored, and storage last. validateTopic records its result in the
 * healthCheckObj field and appends it to the list from getHealthCheckBeanList. getDeployedApps
 * separately reads Studio service applications and their versions from the admin database.
 */
package com.solvavo.middleware.healthcheck;

import com.wellato.middleware.common.Closer;
import com.wellato.middleware.db.exceptions.DatabaseException;
import com.wellato.middleware.db.manager.DatabaseManager;
import com.wellato.middleware.db.manager.DatabaseManagerFactory;
import com.wellato.mobilefabric.cache.director.CacheDirector;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.cache.CacheUtils;
import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.metrics.MetricsProperties;
import com.solvavo.middleware.connectors.logservice.QueueService;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.tenant.TenantBean;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class OnPremMobileFabricHealthCheck extends AbstractAppHealthCheck {

    private static final Logger LOGGER = Logger.getLogger(OnPremMobileFabricHealthCheck.class);

    /**
     * Holds the bean of the latest validateTopic call; each call replaces it with a new bean
     * before setting the message and status.
     */
    private AppHealthCheckBean healthCheckObj;

    @Override
    public void getHealthCheckStatus(boolean isAdmin, boolean ignoreQueue, TenantBean<AppCache> tenantBean,
            CacheDirector cacheDirector) {

        // Only admin callers get the reports database check.
        if (isAdmin) {
            validateAccessToJNDIDataSource(getReportsJNDIName(), "Access to Reports DB", "Reports Data Source");
        }
        validateAccessToJNDIDataSource(getAdminJNDIName(), "Access to Admin DB", "Admin Data Source");

        // The cache check depends on the session mode and is skipped when sessions are not
        // distributed.
        if (isSesionDistributed()) {
            LOGGER.D().debugLog(Logger.T, "Session is distributed");
            validateCache(isAdmin, cacheDirector);
        }
        // With ignoreQueue true, the topic check is skipped entirely, so no reporting queue bean
        // is added to the list.
        if (!ignoreQueue) {
            validateTopic(isAdmin);
        }
        validateAccessToStorageDataSource("Access to Storage DB", "Storage Data Source");
    }

    /**
     * Records PASSED, FAILED or DISABLED for the reporting topic; the bean is appended even when
     * pushing throws, and its status is then FAILED.
     */
    void validateTopic(boolean isAdmin) {
        healthCheckObj = new AppHealthCheckBean();
        healthCheckObj.setHealthMessage("Access to Reporting Queue");

        // When metrics are disabled, the queue is never contacted and the status becomes DISABLED.
        boolean metricsEnabled = MetricsProperties.ENABLED.getFromConfig();

        if (metricsEnabled) {
            try {
                QueueService queueService = getEnvironment().getQueueService();
                // A false result from pushMessage gives FAILED. An exception from the environment,
                // the queue lookup or the push is caught below and also gives FAILED.
                if (queueService.pushMessage(testMsgForQueue())) {
                    LOGGER.I().infoLog(Logger.T, "SUCCESSFUL : Access to Reporting Topic is validated ");
                    healthCheckObj.setHealthStatus("PASSED");
                } else {
                    LOGGER.I().infoLog(Logger.T, "ERROR : Unable to Validate the Reporting Topic ");
                    healthCheckObj.setHealthStatus("FAILED");
                }
            } catch (Exception ex) {
                LOGGER.E().errorLog(Logger.T, "ERROR:: while queue url look up", ex);
                healthCheckObj.setHealthStatus("FAILED");
            }
        } else {
            healthCheckObj.setHealthStatus("DISABLED");
        }
        // The bean is appended whichever of the three statuses was set.
        getHealthCheckBeanList().add(healthCheckObj);

    }

    /**
     * Delegates to CacheUtils; being protected, it can be overridden by a subclass.
     */
    protected Boolean isSesionDistributed() {
        return CacheUtils.isSesionDistributed();
    }

    @Override
    protected Environment getEnvironment() {
        return EnvironmentFactory.getEnvironment();
    }

    @Override
    public Set<AppVersion> getDeployedApps(TenantBean<AppCache> tenantBean) {
        LOGGER.D().debugLog(Logger.T, "Fetching the studio apps files from Database");
        Connection conn = null;
        ResultSet rs = null;
        Statement statement = null;
        // The set is returned empty when there is no admin data source.
        Set<AppVersion> appVersions = new HashSet<>();
        try {
            DatabaseManager dbManager = DatabaseManagerFactory.getDatabaseManager();
            // Without an admin data source, no connection is opened and no query runs.
            if (dbManager.getAdminDataSource() != null) {
                conn = dbManager.getConnection(dbManager.getAdminDataSource());
                statement = conn.createStatement();
                rs = statement.executeQuery("select * from app_info where service_category = 'StudioService' ");
                while (rs.next()) {
                    String appID = rs.getString("application_id");
                    String version = rs.getString("app_version");

                    // A null or blank version defaults to "1.0"; for example, a row with
                    // app_version null yields AppVersion(appID, "1.0").
                    if (!StringUtils.isNotBlank(version)) {
                        version = "1.0";
                    }
                    appVersions.add(new AppVersion(appID, version));
                }
            }
        } catch (SQLException | DatabaseException e) {
            LOGGER.E().errorLog(Logger.T, "Error Fetching service definition files from Database", e);
            // On a database error, the apps collected before the failure are returned, after the
            // finally block has closed the resources.
            return appVersions;
        } finally {
            // Closes the result set, statement and connection in reverse order of opening, on both
            // the normal and the error return.
            Closer.closeAllQuietly(rs, statement, conn);
        }
        return appVersions;
    }
}
