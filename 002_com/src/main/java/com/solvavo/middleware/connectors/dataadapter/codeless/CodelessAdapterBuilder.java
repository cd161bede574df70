/*
 * Builds a data adapter from a zipped adapter package. build() gets the zip stream from the asset
 * map, service metadata and app cache, reads the invocation properties from it and stores them,
 * then asks the middleware class loader for an adapter instance. getConnectionProperties depends
 * on those stored properties, so build() must run before it. It reads the connection input
 * metadata from the adapter's annotation store and then adds the dynamic connection properties.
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

public class CodelessAdapterBuilder extends AbstractAdapterBuilder{

    /**
     * Set only by build() and null until then; getConnectionProperties passes it on to the dynamic
     * connection property step.
     */
    private DefaultAdapterInvocationProperties invocationProperties;

    public DefaultAdapterInvocationProperties getInvocationProperties() {
        return invocationProperties;
    }

    @Override
    public DataAdapter build() throws MiddlewareException {
        try {
            InputStream stream = DataAdapterUtil.getAdapterZipStream(getAssetMap(), getServiceMetadata(), getKonyAppCache());
            invocationProperties = AdapterUtil.prepareAdapterProperties(new ZipInputStream(stream));
        } catch (DataAdapterException | IOException e) {
            // Failures from the zip lookup and I/O errors both become a MiddlewareException with
            // DATA_ADAPTER_EXCEPTION status, keeping the cause's message.
            throw new MiddlewareException(e, Opstatus.DATA_ADAPTER_EXCEPTION, e.getMessage());
        }
        return getMiddlwareClassloader().getDataAdapterInstance(invocationProperties);
    }

    @Override
    public void getConnectionProperties(DataAdapter adapter, String schemaName) throws DataAdapterException {
        populateConnectionProperties(adapter, getConnectionMetadata(adapter));
        DataAdapterUtil.addDynamicConnectionProperties(getServiceMetadata(),invocationProperties, getConnMap(), getConnMapForHash());
    }

    private ConnectionInputMetadata getConnectionMetadata(DataAdapter adapter) throws DataAdapterException {
        // The cast fails with a ClassCastException if the adapter is not an AnnotationAdapter.
        AnnotationAdapter annotationAdapter = (AnnotationAdapter) adapter;
        return annotationAdapter.getAnnotationMetadataStore().getConnectionInfoMetadata().getConnectionInputMetadata();
    }
}
