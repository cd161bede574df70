/*
 * Adapts an AbstractServiceList to the mapper's list interface. Reading maps each child by
 * CollectionType: params become ObjectNodePrimitive, records ServiceDataNode, datasets a nested
 * ServiceDataList, and any other type null. Writing unwraps the element back into service data and
 * appends it to the wrapped list, so changes land directly in it.
 */
package com.solvavo.middleware.mapper;

import com.wellato.adapter.service.constants.CollectionType;
import com.wellato.adapter.service.runtime.AbstractServiceList;
import com.wellato.adapter.service.runtime.AbstractServiceObject;
import com.wellato.adapter.service.runtime.AbstractServiceParam;
import com.wellato.adapter.service.runtime.ServiceData;
import com.wellato.mapper.model.AbstractNodeList;
import com.wellato.mapper.model.NodeElement;
import com.wellato.mapper.model.NodePrimitive;
import com.wellato.mapper.model.impl.object.ObjectNodePrimitive;
import com.wellato.mapper.util.IterableWrapper;

class ServiceDataList extends AbstractNodeList {

    private final AbstractServiceList serviceList;

    ServiceDataList(AbstractServiceList serviceList) {
        this.serviceList = serviceList;
    }

    public AbstractServiceList getServiceList() {
        return serviceList;
    }

    @Override
    public Iterable<NodeElement> getNodeElements() {
        if (serviceList == null) {
            // Callers get null here rather than an empty iterable.
            return null;
        }
        return IterableWrapper.transformedIterable(serviceList.getParamRecordDataset(), servData -> {
            if (servData.getType() == CollectionType.PARAM) {
                return new ObjectNodePrimitive(((AbstractServiceParam) servData).getValue());
            } else if (servData.getType() == CollectionType.RECORD) {
                return new ServiceDataNode((AbstractServiceObject) servData);
            } else if (servData.getType() == CollectionType.DATASET) {
                return new ServiceDataList((AbstractServiceList) servData);
            } else
                return null;
        });
    }

    @Override
    public void addNodeElement(NodeElement nodeElement) {
        // Element types other than the three handled below are ignored without error.
        if (nodeElement instanceof NodePrimitive) {
            Object serviceDataPrimitive = ((NodePrimitive) nodeElement).getValue();
            // The creator is chosen from the list's concrete input or output class, and the new
            // param gets an empty name since list entries are unnamed.
            ServiceData serviceParam = ServiceDataNodeCreatorFactory
                .getNodeCreator(serviceList)
                .createServiceParam("", serviceDataPrimitive);
            serviceList.addParamRecordDataset(serviceParam);
        } else if (nodeElement instanceof ServiceDataNode) {
            // Nested records and lists are appended by reference, not copied, and keep their
            // current names.
            serviceList.addParamRecordDataset((((ServiceDataNode) nodeElement).getServiceObject()));
        } else if (nodeElement instanceof ServiceDataList) {
            serviceList.addParamRecordDataset((((ServiceDataList) nodeElement).getServiceList()));
        }
    }
}
