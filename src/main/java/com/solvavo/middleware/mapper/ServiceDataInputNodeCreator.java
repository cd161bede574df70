/*
 * Plugs the input kinds of service data into AbstractServiceDataNodeCreator, whose createNode and
 * createNodeList wrap what these factory methods return, so every object, list and param the
 * mapper writes becomes part of a service input.
 */
package com.solvavo.middleware.mapper;

import com.wellato.adapter.service.runtime.AbstractServiceList;
import com.wellato.adapter.service.runtime.AbstractServiceObject;
import com.wellato.adapter.service.runtime.ServiceData;
import com.wellato.adapter.service.runtime.ServiceInputList;
import com.wellato.adapter.service.runtime.ServiceInputObject;
import com.wellato.adapter.service.runtime.ServiceInputParam;

/**
 * Builds the service input of a data adapter service call from the mapper output.
 */
public class ServiceDataInputNodeCreator extends AbstractServiceDataNodeCreator {

    @Override
    public ServiceData createServiceParam(String name, Object value) {
        return new ServiceInputParam(name, value);
    }

    /**
     * Reached through createNode, which wraps the result in a ServiceDataNode.
     */
    @Override
    protected AbstractServiceObject createServiceObject(String name) {
        return new ServiceInputObject(name);
    }

    @Override
    protected AbstractServiceList createServiceList(String name) {
        return new ServiceInputList(name);
    }
}
