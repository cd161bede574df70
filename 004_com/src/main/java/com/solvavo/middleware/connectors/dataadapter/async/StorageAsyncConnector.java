/*
 * Prepares a storage-backed entity call. The adapter config is filled with JDBC connection
 * settings for the app's storage database in the tenant's environment. The table named by
 * "objectname" is then attached as metadata, using a create/update variant for those two opcodes.
 */
package com.solvavo.middleware.connectors.dataadapter.async;

import com.wellato.dataadapter.annotations.metadata.dynamic.DynamicEntityMetadata;
import com.wellato.middleware.db.DatabaseHelper;
import com.wellato.middleware.db.DatabaseHelperFactory;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterData;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterOperandCode;
import com.solvavo.middleware.connectors.dataadapter.StorageDatabaseDetails;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.environment.EnvironmentProperties;
import com.solvavo.middleware.exceptions.DataAdapterConnectorException;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.impl.StorageApplicationMetadata;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.utilities.ServiceUtils;
import com.solvavo.middleware.utilities.TenantUtilities;

import java.util.Map;

public class StorageAsyncConnector extends LobAsyncConnector {

    private static final Logger LOGGER = Logger.getLogger(StorageAsyncConnector.class);
    /**
     * Created once per connector instance and used for every storage database lookup.
     */
    private final DatabaseHelper databaseHelper = DatabaseHelperFactory.createDatabaseHelper();

    /**
     * Looks up the storage database by app id and the tenant's ENVIRONMENT_ID property, then
     * writes driver, URL, credentials, pool size and timeout into config under the keys the
     * adapter reads.
     */
    private void populateStorageConfiguration(Map<String, Object> config, String appId,
                    TenantBean<AppCache> tenantBean) {
        LOGGER.D().debugLog(Logger.T, "Populating RDBMS context configuration");
        String envProp = tenantBean.getEnvProperty(EnvironmentProperties.ENVIRONMENT_ID.name());
        StorageDatabaseDetails storageDatabaseDetails = databaseHelper.getStorageDatabaseDetails(appId, envProp);
        config.put("jdbcClass", storageDatabaseDetails.getDriverClass());
        config.put("jdbcUrl", storageDatabaseDetails.getJdbcURL());
        config.put("userId", storageDatabaseDetails.getUsername());
        config.put("password", storageDatabaseDetails.getPassword());
        config.put("maxPoolSize", storageDatabaseDetails.getMaxConnections());
        config.put("connectionTimeout", storageDatabaseDetails.getConnectionTimeout());
    }

    /**
     * The connection settings must be written into config before metadata is built, because
     * "objectname" is read from that same config map.
     */
    @Override
    protected void constructMetadata(DataAdapterData adapterData, Map<String, Object> config, Service service,
                    DataControllerRequest dinvRequest) throws DataAdapterConnectorException {
        LOGGER.D().debugLog(Logger.T, "Building entity metadata object for storage connector.");
        ServiceMetadata serviceMetadata = ServiceUtils.getServiceMetadata(service);
        TenantBean<AppCache> tenantBean = TenantUtilities.getTenantBeanFromDCRequest(dinvRequest);
        populateStorageConfiguration(config, serviceMetadata.getAppId(), tenantBean);
        String objectId = (String) config.get("objectname");

        StorageApplicationMetadata appMetadata = (StorageApplicationMetadata) serviceMetadata.getAppMetadata();

        String opcode = serviceMetadata.getService().getServiceConfig().getConfigParamValue("opcode");
        DynamicEntityMetadata storageTableMetadata;
        // Create and update use the table's create/update entity metadata; every other opcode gets
        // the general entity metadata.
        if (DataAdapterOperandCode.create.nameEquals(opcode) || DataAdapterOperandCode.update.nameEquals(opcode)) {
            storageTableMetadata = appMetadata.getStorageTableMetadata(objectId).getEntityMetadataForCreateUpdate();
        } else {
            storageTableMetadata = appMetadata.getStorageTableMetadata(objectId).getEntityMetadata();
        }
        adapterData.setMetadata(storageTableMetadata);
    }
}
