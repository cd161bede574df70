/*
 * Builds a compiled adapter by asking the classloader manager for an instance from the service's
 * "basepackage" setting. Connection properties come from the adapter's own metadata explorer.
 * Storage properties for the given schema are then added.
 */
package com.solvavo.middleware.connectors.dataadapter.codeless;

import com.wellato.adapter.DataAdapter;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.metadata.model.ConnectionInputMetadata;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterUtil;
import com.solvavo.middleware.exceptions.MiddlewareException;

public class CodeBasedAdapterBuilder extends AbstractAdapterBuilder {

    public CodeBasedAdapterBuilder() {
        super();
    }

    @Override
    public DataAdapter build() throws MiddlewareException {
        // Service metadata and the classloader manager must both be set, or this throws a
        // NullPointerException.
        String adapterBasePackage = this.getServiceMetadata().getServiceConfigParamByParamName("basepackage");
        return this.getMiddlwareClassloader().getDataAdapterInstance(adapterBasePackage);
    }

    @Override
    public void getConnectionProperties(DataAdapter objectAdapter, String schemaName) throws DataAdapterException {
        // Null connection metadata is accepted; populateConnectionProperties then runs only the
        // login pass.
        ConnectionInputMetadata connectionInputMetadata = objectAdapter.getMetaDataExplorer().getConnectionInputMetadata();
        populateConnectionProperties(objectAdapter, connectionInputMetadata);
        /* Storage properties are added to both the connection map and the connection map used for hashing */
        DataAdapterUtil.addStorageConnectionProperties(this.getServiceMetadata(), this.getConnectionMap(), this.getConnectionMapForHash(), schemaName);
    }

}
