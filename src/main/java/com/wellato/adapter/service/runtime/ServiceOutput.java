package com.wellato.adapter.service.runtime;

/**
 * Output of a service call (or a node of it). The top level output is a {@link ServiceOutputList}.
 */
public interface ServiceOutput extends ServiceData {

    /** Adds a node inside this one; a param accepts none. */
    void addParamRecordDataset(ServiceData serviceData);
}
