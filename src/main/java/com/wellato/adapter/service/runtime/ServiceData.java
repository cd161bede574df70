package com.wellato.adapter.service.runtime;

import java.util.List;

import com.wellato.adapter.service.constants.CollectionType;

/**
 * A node of the input or output of a service: a named param, record or dataset. Records and
 * datasets hold further nodes.
 */
public interface ServiceData {

    String getName();

    CollectionType getType();

    /** The nodes inside this one (empty for a param). */
    List<ServiceData> getParamRecordDataset();
}
