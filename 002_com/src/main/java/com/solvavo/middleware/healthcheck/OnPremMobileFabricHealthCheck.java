/*
 * Runs health checks for an on-premises middleware deployment and lists its deployed Studio apps.
 * getHealthCheckStatus checks a fixed sequence: the Reports DB only for admin callers, then the
 * Admin DB, then the distributed cache only when sessions are distributed, then the reporting
 * queue unless ignoreQueue is set, and finally the Storage DB. Each check's result ends up in the
 * inherited health check bean list. getDeployedApps reads Studio app IDs and versions from the
 * admin database.
 */
package com.solvavo.middleware.healthcheck;

import com.wellato.mobilefabric.cache.director.CacheDirector;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.cache.CacheUtils;
import com.solvavo.middleware.common.Closer;
import com.solvavo.middleware.connectors.logservice.MetricsProperties;
import com.solvavo.middleware.connectors.logservice.QueueService;
import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.environment.MiddlewareDbManager;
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
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OnPremMobileFabricHealthCheck extends AbstractAppHealthCheck {
    private static final Logger LOGGER = LogManager.getLogger(OnPremMobileFabricHealthCheck.class);

    /**
     * Holds the bean from the most recent validateTopic call; each call replaces it before adding
     * it to the list.
     */
    private AppHealthCheckBean healthCheckObj;

    @Override
    public void getHealthCheckStatus(boolean isAdmin, boolean ignoreQueue, TenantBean<AppCache> tenantBean, CacheDirector cacheDirector) {
        // The Reports data source is probed only for admin callers; non-admin callers get no
        // Reports entry.
        if (isAdmin) {
            validateAccessToJNDIDataSource(getReportsJNDIName(), "Access to Reports DB", "Reports Data Source");
        }
        validateAccessToJNDIDataSource(getAdminJNDIName(), "Access to Admin DB", "Admin Data Source");
        // Cache validation runs only when sessions are distributed, since a local session has no
        // shared cache to check.
        if( CacheUtils.isSesionDistributed()) {
            LOGGER.debug("Session is distributed");
            validateCache(isAdmin,tenantBean,cacheDirector);
        }
        if (!ignoreQueue) {
            validateTopic(isAdmin);
        }
        // The storage check runs last and regardless of the flags.
        validateAccessToStorageDataSource("Access to Storage DB", "Storage Data Source");
    }

    void validateTopic(boolean isAdmin) {
        healthCheckObj=new AppHealthCheckBean();

            healthCheckObj.setHealthMessage("Access to Reporting Queue");

            // The cast unboxes the config value outside the try, so a non-Boolean value throws out
            // of this method instead of recording ERROR.
            if ((boolean) MetricsProperties.ENABLED.getFromConfig()) {

                try {

                    QueueService queueService = getEnvironment().getQueueService();
                    // A false return from pushMessage reports FAILED. An exception is logged and
                    // reports ERROR, and the bean is still added.
                    if (queueService.pushMessage(testMsgForQueue())) {
                        LOGGER.info("SUCCESSFUL : Access to Reporting Topic is validated ");
                        healthCheckObj.setHealthStatus(SUCCESS);
                    } else {
                        LOGGER.info("ERROR : Unable to Validate the Reporting Topic ");
                        healthCheckObj.setHealthStatus(ERROR);
                    }

                } catch (Exception ex) {
                    LOGGER.error("ERROR:: while queue url look up", ex);
                    healthCheckObj.setHealthStatus(ERROR);
                }

            } else {
                healthCheckObj.setHealthStatus(DISABLED);
            }
            // The bean is added whichever status was set, including DISABLED.
            getHealthCheckBeanList().add(healthCheckObj);

        }

    protected String getPropertyFromConfig(String key) {
        return ConfigUtility.getProperty(key, "true");
    }

    /**
     * validateTopic gets its queue service through this method, so a subclass can supply a
     * different environment.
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
        Set<AppVersion> appVersions = new HashSet<>();

        try {
            // With no admin data source configured, the method returns an empty set without
            // querying.
            if (MiddlewareDbManager.getAdminDataSource() != null) {
                conn = MiddlewareDbManager.getConnection(MiddlewareDbManager.getAdminDataSource());

                statement = conn.createStatement();
                rs = statement.executeQuery("select * from app_info where service_category = 'StudioService' ");

                while (rs.next()) {
                    String appID = rs.getString("application_id");
                    String version = rs.getString("app_version");
                    // A null, empty or whitespace-only version becomes "1.0", so a row with
                    // app_version " " yields an AppVersion with version "1.0".
                    if (!StringUtils.isNotBlank(version)) {
                        version = "1.0";
                    }
                    // The set collapses duplicate rows only as far as AppVersion's equality
                    // allows.
                    appVersions.add(new AppVersion(appID, version));
                }

            }
        } catch (SQLException | MiddlewareDbException e) {
            // On a database error, the rows read so far are still returned.
            LOGGER.error("Error Fetching service definition files from Database", e);
        } finally {
            // Closes the result set, statement and connection in the finally block, so they are
            // released on both success and error paths.
            Closer.closeAllQuietly(rs, statement, conn);
        }
        return appVersions;
    }
}
