package com.wellato.dataadapter.annotations.adapter;

/**
 * Implemented by an adapter implementation that is built from a codeless definition and needs it:
 * {@link AnnotationAdapter} hands it the definition right after creating the implementation.
 */
public interface InvocationPropertiesAware {

    void setInvocationProperties(AdapterInvocationProperties invocationProperties) throws
            com.wellato.adapter.exception.DataAdapterException;
}
