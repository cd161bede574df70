/*
 * Loads application metadata and environment configuration from the database.
 * fetchAppMetadataFromDatabase looks up the app info for a version, schema and environment. When
 * it finds one, it builds metadata through a MultiTimerCacheUpdateService, then builds the
 * frontend resource identifier and initializes data adapters on the given cache.
 * getEnvironmentDetails starts from tenant environment level properties, overlays database
 * environment details, then overlays tenant-specific settings from the tenant's schema, all
 * through one shared updater. An SQL failure becomes an AppRegistryException when fetching
 * metadata, but is only logged when reading environment details.
 */
package com.solvavo.middleware.service;

import com.wellato.middleware.db.dao.DAOFactory;
import com.wellato.middleware.dbcommons.dao.ApplicationInfoDAO;
import com.wellato.middleware.dbcommons.dao.EnvironmentDetailsDAO;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterUtil;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.ApplicationInfo;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.tenant.TenantException;
import com.solvavo.middleware.tenant.impl.MultiTenantAppCache;
import com.solvavo.middleware.utilities.TenantUtilities;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.StringUtils;

public class EnvironmentServiceImpl implements EnvironmentService {

    private static final Logger LOGGER = Logger.getLogger(EnvironmentServiceImpl.class);

    @Override
    public ApplicationMetadata fetchAppMetadataFromDatabase(final AppVersion appVersion, String schemaName, String envGuid,
            MultiTenantAppCache multiTenantAppCache) throws AppRegistryException {
        ApplicationMetadata appMetadata = null;
        // The update service is built from the schema name alone, so it has no tenant manager or
        // tenant identifier.
        AbstractTimerCacheUpdateService timerCacheUpdateService = new MultiTimerCacheUpdateService(schemaName);
        try {
            ApplicationInfoDAO applicationInfoDAO = DAOFactory.getDAO(ApplicationInfoDAO.class);
            ApplicationInfo applicationInfo = applicationInfoDAO.getAppInfo(appVersion, schemaName, envGuid);
            // If no app info is found, the method returns null, but the resource identifier build
            // and adapter initialization below still run on the cache.
            if (applicationInfo != null) {
                appMetadata = timerCacheUpdateService.prepareApplicationMetadata(appVersion, envGuid, multiTenantAppCache,
                        applicationInfo);
            }
            multiTenantAppCache.getFrontendResourceIdentifier().getResourceIdentifierBuilder().build();
            DataAdapterUtil.performAdapterIntialization(multiTenantAppCache);
        } catch (SQLException se) {
            // Any SQLException, whether from the lookup or from metadata preparation, is reported
            // as a missing app version, and the original exception is not attached.
            throw new AppRegistryException(Opstatus.APP_REG_APP_VERSION_NOT_FOUND);
        }
        return appMetadata;
    }

    /**
     * Fetch Environment properties related to tenant
     *
     * @return : Tenant Environment Properties.If its multi-tenant, returns empty map.Otherwise, returns environment properties.
     * @throws TenantException
     */
    @Override
    public Map<String, String> getEnvironmentDetails() throws TenantException {
        // Single-tenant setups pass a null identifier, so the tenant-specific schema step in the
        // overload is skipped because the identifier is blank.
        return TenantUtilities.isMultiTenant() ? new HashMap<String, String>() : this.getEnvironmentDetails(null);
    }

    /**
     * Fetch Environment and Tenant Environment properties related to tenant.
     * <p>
     * Configuration properties get merged in following order - <br/>
     * 1. Tenant environment level properties <br/>
     * 2. Environment details stored in the database <br/>
     * 3. Tenant specific configuration properties from the tenant's schema
     *
     * @param tenantIdentifier : Tenant Identifier
     * @return : Map of Environment/Tenant Environment Properties
     * @throws TenantException
     */
    @Override
    public Map<String, String> getEnvironmentDetails(final String tenantIdentifier) throws TenantException {
        Map<String, String> envConfigProps = TenantUtilities.loadTenantEnvLevelProperties();
        // Null values are ignored, so a source can never erase an earlier entry, while non-null
        // values overwrite. For example, env-level schema_name "a" followed by a database value
        // "b" leaves "b".
        BiConsumer<String, String> propsUpdater = (key, value) -> {
            if (null != value) {
                envConfigProps.put(key, value);
            }
        };
        try {
            EnvironmentDetailsDAO environmentDetailsDAO = DAOFactory.getDAO(EnvironmentDetailsDAO.class);
            environmentDetailsDAO.getEnvironmentDetails(tenantIdentifier, propsUpdater);
            // schema_name is read after the database merge, so its value may come from either of
            // the first two sources.
            String schemaName = envConfigProps.get("schema_name");
            if (StringUtils.isNotBlank(tenantIdentifier) && StringUtils.isNotBlank(schemaName)) {
                environmentDetailsDAO.getTenantSpecificConfigurationProperties(tenantIdentifier, schemaName, propsUpdater);
            }
        } catch (SQLException e) {

            // After an SQL error the partly merged map is still returned, not an exception.
            LOGGER.E().errorLog(Logger.T, "Exception while fetching the environment details of tenant : {}", new Object[] {
                    tenantIdentifier, e });
        }
        return envConfigProps;
    }

}
