/*
 * Builds adapters located by class: build reads the basepackage config parameter and asks the
 * class loader manager for an adapter instance from that package.
 */
package com.solvavo.middleware.connectors.dataadapter.codeless;

import com.wellato.adapter.DataAdapter;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.metadata.model.ConnectionInputMetadata;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterUtil;
import com.solvavo.middleware.exceptions.MiddlewareException;

public class CodeBasedAdapterBuilder extends AbstractAdapterBuilder {

    @Override
    public DataAdapter build() throws MiddlewareException {
        String adapterBasePackage = DataAdapterUtil.getConfigParam(getServiceMetadata(), "basepackage");
        return getMiddlwareClassloader().getDataAdapterInstance(adapterBasePackage);
    }

    @Override
    public void getConnectionProperties(DataAdapter adapter, String schemaName) throws DataAdapterException {
        ConnectionInputMetadata connectionInputMetadata = adapter.getMetaDataExplorer().getConnectionInputMetadata();
        populateConnectionProperties(adapter, connectionInputMetadata);
        // Runs after the shared population step, so storage properties for the schema are added to
        // maps that already hold the adapter's connection and login inputs.
        DataAdapterUtil.addStorageConnectionProperties(getServiceMetadata(), getConnMap(), getConnMapForHash(), schemaName);
    }

}
