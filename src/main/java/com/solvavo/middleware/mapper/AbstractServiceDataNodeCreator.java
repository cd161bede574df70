package com.solvavo.middleware.mapper;

import com.wellato.adapter.service.runtime.AbstractServiceList;
import com.wellato.adapter.service.runtime.AbstractServiceObject;
import com.wellato.adapter.service.runtime.ServiceData;
import com.wellato.mapper.model.AbstractNodeCreator;
import com.wellato.mapper.model.Node;
import com.wellato.mapper.model.NodeList;
import com.wellato.mapper.model.NodePrimitive;
import com.wellato.mapper.model.impl.object.ObjectNodePrimitive;

/**
 * Node creator that makes the mapper write its output into service data (params, records and
 * datasets) of a data adapter service call; subclasses pick the input or output kind.
 */
public abstract class AbstractServiceDataNodeCreator extends AbstractNodeCreator {

    /**
     * @return a param with the name and value, of this creator's kind
     */
    public abstract ServiceData createServiceParam(String name, Object value);

    protected abstract AbstractServiceObject createServiceObject(String name);

    protected abstract AbstractServiceList createServiceList(String name);

    @Override
    public Node createNode(String name) {
        return new ServiceDataNode(createServiceObject(name));
    }

    @Override
    public NodeList createNodeList(String name) {
        return new ServiceDataList(createServiceList(name));
    }

    @Override
    public NodePrimitive createNodePrimitive(Object value) {
        return new ObjectNodePrimitive(value);
    }
}
