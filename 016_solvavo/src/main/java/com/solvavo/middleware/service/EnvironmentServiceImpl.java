/*
 * Loads application metadata and environment properties from the database.
 * fetchAppMetadataFromDatabase reads ApplicationInfo through a DAO and, when found, has a
 * MultiTimerCacheUpdateService for the given schema build the metadata. It then builds the
 * frontend resource identifiers and initialises data adapters on the supplied cache. The
 * getEnvironmentDetails methods layer database values over the tenant env-level properties.
 */
package com.solvavo.middleware.service;

import com.wellato.middleware.dbcommons.DAOFactory;
import com.wellato.middleware.dbcommons.dao.ApplicationInfoDAO;
import com.wellato.middleware.dbcommons.dao.EnvironmentDetailsDAO;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.common.Closer;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterUtil;
import com.solvavo.middleware.devicedb.TenantException;
import com.solvavo.middleware.exceptions.Opstatus;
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

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EnvironmentServiceImpl implements EnvironmentService {

    private static final Logger LOGGER = LogManager.getLogger(EnvironmentServiceImpl.class);

    @Override
    public ApplicationMetadata fetchAppMetadataFromDatabase(final AppVersion appVersion, final String schemaName,
            final String envGuid, final MultiTenantAppCache multiTenantAppCache) throws AppRegistryException {

        Connection connection = null;
        PreparedStatement prepareStatement = null;
        Statement createStatement = null;
        ResultSet rs = null;
        ApplicationMetadata appMetadata = null;
        // The updater is bound only to the schema name, which is enough to prepare metadata for a
        // single app.
        AbstractTimerCacheUpdateService timerCacheUpdateService = new MultiTimerCacheUpdateService(
                schemaName);

        try {
            ApplicationInfo applicationInfo = DAOFactory.getDAO(ApplicationInfoDAO.class).getAppInfo(appVersion, schemaName,
                    envGuid);

            if (applicationInfo != null) {
                appMetadata = timerCacheUpdateService.prepareApplicationMetadata(appVersion, envGuid,
                        multiTenantAppCache, applicationInfo);
            }

            // This step and adapter initialisation run whether or not the app was found; a missing
            // app just leaves the returned value null.
            multiTenantAppCache.getFrontendResourceIdentifier().getResourceIdentifierBuilder()
                    .build();
            DataAdapterUtil.performAdapterIntialization(multiTenantAppCache);
        } catch (SQLException se) {
            // Any SQL failure is reported as app version not found.
            throw new AppRegistryException(Opstatus.APP_REG_APP_VERSION_NOT_FOUND);
        } finally {
            Closer.closeAllQuietly(rs, prepareStatement, connection, createStatement);
        }
        return appMetadata;
    }

    @Override
    public Map<String, String> getEnvironmentDetails() throws TenantException {
        // In multi-tenant mode no lookup happens and a new empty, mutable map is returned.
        return TenantUtilities.isMultiTenant() ? new HashMap<>() : getEnvironmentDetails(null);
    }

    @Override
    public Map<String, String> getEnvironmentDetails(String tenantIdentifier) throws TenantException {

        final Map<String, String> envConfigProps = TenantUtilities.loadTenantEnvLevelProperties();
        // Null values are skipped, so a missing database value keeps the property already loaded.
        BiConsumer<String, String> propsUpdater = (key, value) -> {
            if (value != null)
                envConfigProps.put(key, value);
        };
        try {
            DAOFactory.getDAO(EnvironmentDetailsDAO.class).getEnvironmentDetails(tenantIdentifier, propsUpdater);
            // schema_name comes from the first pass, so the tenant-specific pass runs only when
            // both the tenant id and that value are non-blank.
            String schemaName = envConfigProps.get("schema_name");
            if (StringUtils.isNotBlank(tenantIdentifier) && StringUtils.isNotBlank(schemaName))
                DAOFactory.getDAO(EnvironmentDetailsDAO.class)
                        .getTenantSpecificConfigurationProperties(tenantIdentifier, schemaName, propsUpdater);
        } catch (SQLException e) {
            // The error is logged but not rethrown, so callers get whatever properties were
            // gathered before the failure.
            LOGGER.error("Exception while fetching the environment details of tenant : {}", tenantIdentifier, e);
        }
        return envConfigProps;
    }

}
