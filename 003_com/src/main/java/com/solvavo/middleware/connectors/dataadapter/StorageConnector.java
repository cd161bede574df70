/*
 * A data adapter connector backed by a StorageAsyncConnector. It takes the base config map and
 * forces the CUSTOM adapter type and a fixed base package on it.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.DataAdapterFactory;
import com.solvavo.middleware.connectors.dataadapter.async.StorageAsyncConnector;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.registry.impl.ServiceMetadata;

import java.util.Map;

public class StorageConnector extends DataAdapterConnector {

    public StorageConnector() {
        super(new StorageAsyncConnector());
    }

    @Override
    protected Map<String, Object> getConfigMap(ServiceMetadata serviceMetadata,
            DataControllerRequest request) {
        Map<String, Object> config = super.getConfigMap(serviceMetadata, request);

        // These puts overwrite any adapter type or base package the base config already held, so
        // service config cannot pick a different adapter here.
        config.put(MWAdapterConstants.ADAPTER_TYPE, DataAdapterFactory.DataAdapterType.CUSTOM.name());
        config.put(MWAdapterConstants.ADAPTER_BASE_PACKAGE, "com.wellato.rdbms");

        return config;
    }

}
