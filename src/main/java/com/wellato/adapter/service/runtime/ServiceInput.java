package com.wellato.adapter.service.runtime;

/**
 * Input of a service call (or a node of it).
 */
public interface ServiceInput extends ServiceData {

    /** Adds a node inside this one; a param accepts none. */
    void addParamRecordDataset(ServiceData serviceData);
}
