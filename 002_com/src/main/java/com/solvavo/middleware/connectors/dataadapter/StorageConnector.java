/*
 * Adapts DataAdapterConnector for storage tables: getConfigMap forces the custom adapter type and
 * a fixed base package, and the async connector's constructMetadata is routed to this class.
 * constructMetadata first loads the database connection details for the app and the tenant's
 * environment into the config map, then picks the storage table metadata for the configured
 * object. The operation code selects the create/update form or the general form of that metadata.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.DataAdapterFactory;
import com.wellato.dataadapter.annotations.metadata.dynamic.DynamicEntityMetadata;
import com.wellato.middleware.db.DatabaseHelper;
import com.wellato.middleware.db.DatabaseHelperFactory;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.environment.EnvironmentProperties;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.DataAdapterConnectorException;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.impl.StorageApplicationMetadata;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.solvavo.middleware.utilities.TenantUtilities;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Storage Connector that works through the relational dataadapter. This connector acts as a wrapper on
 * top of the relational dataadapter to retrieve storage database details based on the applicationID and environment.
 */
public class StorageConnector extends DataAdapterConnector {

    private static final Logger LOGGER = LogManager.getLogger(StorageConnector.class);

    /** The database helper. */

    private final DatabaseHelper databaseHelper = DatabaseHelperFactory.createDatabaseHelper();

    @Override
    protected DataAdapterAsyncConnector getDataAdapterAsyncConnector() {
        // The anonymous subclass exists only so that the async path builds metadata through the
        // storage-specific constructMetadata below.
        return new DataAdapterAsyncConnector() {
            
            @Override
            protected void constructMetadata(DataAdapterData adapterData, Map<String, Object> config, Service service,
                    DataControllerRequest request) throws DataAdapterConnectorException, ConnectorException {
                StorageConnector.this.constructMetadata(adapterData, config, service, request);
            }
        };
    }

    @Override
    protected Map<String, Object> getConfigMap(ServiceMetadata serviceMetadata, DataControllerRequest request) {
        // These two entries overwrite anything the superclass config held under the same keys; the
        // custom type also makes the initializing step check for "ConnectionInfoKey" in the
        // service config.
        Map<String, Object> config = super.getConfigMap(serviceMetadata, request);
        config.put("adaptertype", DataAdapterFactory.DataAdapterType.CUSTOM.toString());
        config.put("basepackage", "com.wellato.rdbms");
        return config;
    }

    private void populateStorageConfiguration(Map<String, Object> config, String appId, TenantBean<AppCache> tenantBean) {
        LOGGER.debug("Populating RDBMS context configuration");
        // The tenant's environment id, together with the app id, selects which database details
        // are returned.
        String envProp = tenantBean.getEnvProperty(EnvironmentProperties.ENVIRONMENT_ID.name());
        StorageDatabaseDetails storageDatabaseDetails = databaseHelper.getStorageDatabaseDetails(appId, envProp);

        // The config map is changed in place, so the caller's map carries these six connection
        // entries onward to the adapter.
        config.put("jdbcClass", storageDatabaseDetails.getDriverClass());
        config.put("jdbcUrl", storageDatabaseDetails.getJdbcURL());
        config.put("userId", storageDatabaseDetails.getUsername());
        config.put("password", storageDatabaseDetails.getPassword());
        config.put("maxPoolSize", storageDatabaseDetails.getMaxConnections());
        config.put("connectionTimeout", storageDatabaseDetails.getConnectionTimeout());
    }

    /**
     * construct the entity metadata object using the service meta data
     * 
     * @param adapterData
     * @param config
     * @param service
     * @param request
     * @throws DataAdapterConnectorException
     */
    protected void constructMetadata(DataAdapterData adapterData, Map<String, Object> config, Service service,
            DataControllerRequest request) throws DataAdapterConnectorException {
        LOGGER.debug("Building entity metadata object for storage connector.");
        ServiceMetadata serviceMetadata = MiddlewareUtils.getServiceMetadata(service);
        TenantBean<AppCache> tenantBean = TenantUtilities.getTenantBeanFromDCRequest(request);
        // Database details must be loaded into config before metadata is chosen, since the same
        // map travels on with the adapter data.
        populateStorageConfiguration(config, serviceMetadata.getAppId(), tenantBean);
        String objectId = (String) config.get("objectname");
        StorageApplicationMetadata appMetadata = (StorageApplicationMetadata) serviceMetadata.getAppMetadata();
        // "create" or "update" selects the create/update form of the table metadata; any other
        // opcode, including a missing one, selects the general form.
        String opcode = serviceMetadata.getService().getServiceConfig()
                .getConfigParamValue("opcode");
        DynamicEntityMetadata storageTableMetadata;
        if (OPCODE.create.toString().equals(opcode) || OPCODE.update.toString().equals(opcode)) {
            storageTableMetadata = appMetadata.getStorageTableMetadata(objectId).getEntityMetadataForCreateUpdate();
        } else {
            storageTableMetadata = appMetadata.getStorageTableMetadata(objectId).getEntityMetadata();
        }
        // Operands read this back through getMetadata, and the read operand casts it to
        // EntityMetadata.
        adapterData.setMetadata(storageTableMetadata);
    }
}
