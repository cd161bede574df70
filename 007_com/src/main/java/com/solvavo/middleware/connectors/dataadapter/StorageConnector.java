/*
 * Data adapter connector for relational storage. getConfigMap marks the adapter as CUSTOM and sets
 * the base package on top of the parent's config. The anonymous async connector delegates
 * constructMetadata back to this class. constructMetadata fills JDBC settings for the service's
 * app id, resolves which storage object is meant, and stores that object's entity metadata on the
 * adapter data. The DatabaseHelper can be injected; the no-argument constructor obtains one from
 * its factory.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.DataAdapterFactory;
import com.wellato.dataadapter.annotations.metadata.dynamic.DynamicEntityMetadata;
import com.wellato.middleware.db.DatabaseHelper;
import com.wellato.middleware.db.DatabaseHelperFactory;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.DataAdapterConnectorException;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.impl.StorageApplicationMetadata;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.Map;

import org.apache.log4j.Logger;

public class StorageConnector extends DataAdapterConnector {

    private static final Logger LOGGER = Logger.getLogger(StorageConnector.class);

    private DatabaseHelper databaseHelper = null;

    public StorageConnector() {
        this(DatabaseHelperFactory.createDatabaseHelper());
    }

    public StorageConnector(DatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;
    }

    @Override
    protected DataAdapterAsyncConnector getDataAdapterAsyncConnector() {
        // The anonymous subclass makes the async flow use this connector's constructMetadata, and
        // with it this instance's databaseHelper.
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
        Map<String, Object> config = super.getConfigMap(serviceMetadata, request);

        // Populate the RDBMS DA configuration
        config.put("adaptertype", DataAdapterFactory.DataAdapterType.CUSTOM.toString());
        config.put("basepackage", "com.wellato.rdbms");

        return config;
    }

    private void populateStorageConfiguration(Map<String, Object> config, String appId) {
        LOGGER.debug("Populating RDBMS context configuration");

        // Details are fetched from databaseHelper on every call; nothing is cached in this class.
        StorageDatabaseDetails storageDatabaseDetails = databaseHelper.getStorageDatabaseDetails(appId);

        config.put("jdbcClass", storageDatabaseDetails.getDriverClass());
        config.put("jdbcUrl", storageDatabaseDetails.getJdbcURL());
        config.put("userId", storageDatabaseDetails.getUsername());
        config.put("password", storageDatabaseDetails.getPassword());
        config.put("maxPoolSize", storageDatabaseDetails.getMaxConnections());
        config.put("connectionTimeout", storageDatabaseDetails.getConnectionTimeout());
    }

    protected void constructMetadata(DataAdapterData adapterData, Map<String, Object> config, Service service,
            DataControllerRequest request) throws DataAdapterConnectorException {

        LOGGER.debug("Building entity metadata object for storage connector.");
        ServiceMetadata serviceMetadata = MiddlewareUtils.getServiceMetadata(service);

        // Populating storage configuration
        populateStorageConfiguration(config, serviceMetadata.getAppId());

        // The request's "objectID" parameter takes priority over the configured "objectname"; if
        // both are absent, null is passed to getStorageTableMetadata.
        String objectId = request.getParameter("objectID");
        if (objectId == null) {
            objectId = (String) config.get("objectname");
        }
        StorageApplicationMetadata appMetadata = (StorageApplicationMetadata) serviceMetadata.getAppMetadata();
        String opcode = serviceMetadata.getService().getServiceConfig().getConfigParam("opcode").getValue();

        DynamicEntityMetadata storageTableMetadata;
        // Create and update use a separate entity metadata variant; every other opcode, including
        // a missing one, uses the plain entity metadata.
        if (DataAdapterConnector.OPCODE.create.toString().equals(opcode)
                || DataAdapterConnector.OPCODE.update.toString().equals(opcode)) {
            storageTableMetadata = appMetadata.getStorageTableMetadata(objectId).getEntityMetadataForCreateUpdate();
        } else {
            storageTableMetadata = appMetadata.getStorageTableMetadata(objectId).getEntityMetadata();
        }
        adapterData.setMetadata(storageTableMetadata);
    }
}
