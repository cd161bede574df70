/*
 * Builds a codeless adapter from the service's zip asset. AdapterUtil turns the archive into
 * invocation properties, and the classloader manager creates the instance from them. Connection
 * inputs are read from the adapter's annotation metadata store rather than its metadata explorer.
 * Dynamic connection properties taken from the invocation properties are then added to both maps.
 */
package com.solvavo.middleware.connectors.dataadapter.codeless;

import com.wellato.adapter.DataAdapter;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.metadata.model.ConnectionInputMetadata;
import com.wellato.dataadapter.annotations.adapter.AnnotationAdapter;
import com.wellato.dataadapter.annotations.adapter.DefaultAdapterInvocationProperties;
import com.wellato.dataadapter.annotations.utilities.AdapterUtil;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterUtil;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.Opstatus;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

public class CodelessAdapterBuilder extends AbstractAdapterBuilder {

    public CodelessAdapterBuilder() {
        super();
    }

    @Override
    public DataAdapter build() throws MiddlewareException {
        // try-with-resources closes the asset stream when this block exits, after the adapter
        // instance is created.
        try (InputStream stream = DataAdapterUtil.getAdapterZipStream(this.getAssetMap(), this.getServiceMetadata(), this.getKonyAppCache())) {
            DefaultAdapterInvocationProperties invocationProperties = (DefaultAdapterInvocationProperties) AdapterUtil
                .prepareAdapterProperties(new ZipInputStream(stream));
            return this.getMiddlwareClassloader().getDataAdapterInstance(invocationProperties);
        } catch (DataAdapterException | IOException e) {
            // Archive-parsing and I/O failures both map to the same data adapter opstatus,
            // carrying the original message.
            throw new MiddlewareException(e, Opstatus.DATA_ADAPTER_EXCEPTION, new Object[]{e.getMessage()});
        }
    }

    @Override
    public void getConnectionProperties(DataAdapter objectAdapter, String schemaName) throws DataAdapterException {
        ConnectionInputMetadata connectionInputMetadata = this.getConnectionMetadata(objectAdapter);
        populateConnectionProperties(objectAdapter, connectionInputMetadata);

        // The casts require objectAdapter to be an AnnotationAdapter whose store holds
        // DefaultAdapterInvocationProperties; any other adapter fails with ClassCastException.
        DefaultAdapterInvocationProperties invocationProperties = (DefaultAdapterInvocationProperties) ((AnnotationAdapter) objectAdapter).getAnnotationMetadataStore()
            .getAdapterInvocationProperties();
        DataAdapterUtil.addDynamicConnectionProperties(this.getServiceMetadata(), invocationProperties, this.getConnectionMap(), this.getConnectionMapForHash());
    }

    /**
     * Performs the same AnnotationAdapter cast, so it fails the same way for adapters built by the
     * code-based path.
     */
    private ConnectionInputMetadata getConnectionMetadata(DataAdapter objectAdapter) throws DataAdapterException {
        AnnotationAdapter annotationAdapter = (AnnotationAdapter) objectAdapter;
        return annotationAdapter.getAnnotationMetadataStore().getConnectionInfoMetadata().getConnectionInputMetadata();
    }

}
