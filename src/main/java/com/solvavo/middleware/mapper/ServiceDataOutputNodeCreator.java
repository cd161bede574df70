/*
 * Yields output kinds of service data: AbstractServiceDataNodeCreator wraps the objects and lists
 * made here in ServiceDataNode and ServiceDataList, so the mapper's result lands in a service
 * output.
 */
package com.solvavo.middleware.mapper;

import com.wellato.adapter.service.runtime.AbstractServiceList;
import com.wellato.adapter.service.runtime.AbstractServiceObject;
import com.wellato.adapter.service.runtime.ServiceData;
import com.wellato.adapter.service.runtime.ServiceOutputList;
import com.wellato.adapter.service.runtime.ServiceOutputObject;
import com.wellato.adapter.service.runtime.ServiceOutputParam;

/**
 * Builds the service output of a data adapter service call from the mapper output.
 */
public class ServiceDataOutputNodeCreator extends AbstractServiceDataNodeCreator {

    @Override
    public ServiceData createServiceParam(String name, Object value) {
        return new ServiceOutputParam(name, value);
    }

    @Override
    protected AbstractServiceObject createServiceObject(String name) {
        return new ServiceOutputObject(name);
    }

    /**
     * Reached through createNodeList, which wraps the result in a ServiceDataList; the name is
     * passed on unchanged.
     */
    @Override
    protected AbstractServiceList createServiceList(String name) {
        return new ServiceOutputList(name);
    }
}
