/*
 * Builds application metadata for one app version in a given schema and environment, and assembles
 * environment configuration maps. The metadata lookup reads the app's info through a DAO and has a
 * MultiTimerCacheUpdateService for the schema prepare the metadata. It then initialises data
 * adapters on the multi-tenant cache. Environment details start from tenant-level properties
 * loaded by TenantUtilities, overlaid with values read through EnvironmentDetailsDAO.
 */
package com.solvavo.middleware.service;

import com.wellato.middleware.dbcommons.DAOFactory;
import com.wellato.middleware.dbcommons.dao.ApplicationInfoDAO;
import com.wellato.middleware.dbcommons.dao.EnvironmentDetailsDAO;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.common.Closer;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterCache;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterUtil;
import com.solvavo.middleware.devicedb.TenantException;
import com.solvavo.middleware.environment.MiddlewareDbManager;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.ApplicationInfo;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.tenant.impl.MultiTenantAppCache;
import com.solvavo.middleware.utilities.TenantUtilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class EnvironmentServiceImpl implements EnvironmentService {
    private static final Logger LOGGER = Logger.getLogger(EnvironmentServiceImpl.class);

    /**
     * Returns the admin DataSource.
     *
     * @return {@link DataSource}
     */
    protected DataSource getDataSource() {
        return MiddlewareDbManager.getAdminDataSource();
    }

    @Override
    public ApplicationMetadata fetchAppMetadataFromDatabase(AppVersion appVersion, String schemaName, String envGuid,
                                                            MultiTenantAppCache multiTenantAppCache) throws AppRegistryException {
        Connection connection = null;
        PreparedStatement prepareStatement = null;
        Statement createStatement = null;
        ResultSet rs = null;
        ApplicationMetadata appMetadata = null;
        DataAdapterCache dataAdapterCache = null;
        AbstractTimerCacheUpdateService timerCacheUpdateService = new MultiTimerCacheUpdateService(schemaName);
        try {
            ApplicationInfoDAO appinfoDAO = DAOFactory.getDAO(ApplicationInfoDAO.class);
            ApplicationInfo applicationInfo = appinfoDAO.getAppInfo(appVersion, schemaName, envGuid);
            dataAdapterCache = new DataAdapterCache();
            if (applicationInfo != null) {
                appMetadata = timerCacheUpdateService.prepareApplicationMetadata(appVersion, envGuid, multiTenantAppCache, dataAdapterCache, applicationInfo);
            }
            DataAdapterUtil.performAdapterIntialization(multiTenantAppCache, dataAdapterCache);
        } catch (SQLException se) {
            LOGGER.error("Error while fetching app metadata with app version : " + appVersion, se);
            String errorCode = "10107";
            String errorMessage = AppRegistryException.getErrorMessageForKey("no_app_exists_withid_version");
            throw new AppRegistryException(errorCode, errorMessage);
        } finally {
            Closer.closeAllQuietly(rs, prepareStatement, connection, createStatement);
        }
        return appMetadata;

    }

    @Override
    public Map<String, String> getEnvironmentDetails() throws TenantException {
        // Multi-tenant deployments get an empty map here; only single-tenant ones read details,
        // with a null tenant identifier.
        return TenantUtilities.isMultiTenant() ? new HashMap<>() : getEnvironmentDetails(null);
    }

    @Override
    public Map<String, String> getEnvironmentDetails(String tenantIdentifier) throws TenantException {
        Map<String, String> envConfigProps = TenantUtilities.loadTenantEnvLevelProperties();
        // Null values are dropped, so a missing database value neither adds a key nor erases one
        // loaded earlier; non-null values overwrite.
        BiConsumer<String, String> propsUpdater = (key, value) -> {
            if (value != null)
                envConfigProps.put(key, value);
        };
        try {
            DAOFactory.getDAO(EnvironmentDetailsDAO.class).getEnvironmentDetails(tenantIdentifier, propsUpdater);
            String schemaName = envConfigProps.get("schema_name");
            // Tenant-specific properties are applied second, so they win over general ones. They
            // are read only when the tenant id and the schema_name just read are both non-blank.
            if (StringUtils.isNotBlank(tenantIdentifier) && StringUtils.isNotBlank(schemaName)) {
                DAOFactory.getDAO(EnvironmentDetailsDAO.class).getTenantSpecificConfigurationProperties(tenantIdentifier, schemaName, propsUpdater);
            }
        } catch (SQLException e) {
            LOGGER.error("Exception while fetching the environment details of tenant : " + tenantIdentifier, e);
        }
        return envConfigProps;
    }
}
