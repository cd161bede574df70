package com.wellato.dataadapter.annotations.metadata;

import java.util.Collections;
import java.util.List;

/**
 * What was found when an annotated adapter was loaded: the base packages scanned, the adapter
 * implementation class and its connection inputs.
 */
public class AnnotationMetadataStore {

    private final List<String> basePackageList;
    private final Class<?> adapterClass;
    private final ConnectionInfoMetadata connectionInfoMetadata;

    public AnnotationMetadataStore(List<String> basePackageList, Class<?> adapterClass,
            ConnectionInfoMetadata connectionInfoMetadata) {
        this.basePackageList = Collections.unmodifiableList(basePackageList);
        this.adapterClass = adapterClass;
        this.connectionInfoMetadata = connectionInfoMetadata;
    }

    public List<String> getBasePackageList() {
        return basePackageList;
    }

    public Class<?> getAdapterClass() {
        return adapterClass;
    }

    public ConnectionInfoMetadata getConnectionInfoMetadata() {
        return connectionInfoMetadata;
    }
}
