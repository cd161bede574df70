/*
 * Exposes an adapter service object as a mapper node whose children are its params, records and
 * datasets. Reads find a child by case-insensitive name and wrap it by collection type: params as
 * object primitives, records as nested ServiceDataNode, datasets as ServiceDataList. Writes create
 * params through a node creator chosen by the factory for this object, or rename nested records
 * and lists to the key and attach them.
 */
package com.solvavo.middleware.mapper;

import com.wellato.adapter.service.constants.CollectionType;
import com.wellato.adapter.service.runtime.AbstractServiceList;
import com.wellato.adapter.service.runtime.AbstractServiceObject;
import com.wellato.adapter.service.runtime.AbstractServiceParam;
import com.wellato.adapter.service.runtime.ServiceData;
import com.wellato.mapper.model.AbstractNode;
import com.wellato.mapper.model.NodeElement;
import com.wellato.mapper.model.NodePrimitive;
import com.wellato.mapper.model.impl.object.ObjectNodePrimitive;

import java.util.HashSet;
import java.util.Set;

public class ServiceDataNode extends AbstractNode {

    private final AbstractServiceObject serviceObject;

    public ServiceDataNode(AbstractServiceObject serviceObject) {

        this.serviceObject = serviceObject;
    }

    public AbstractServiceObject getServiceObject() {

        return serviceObject;
    }

    @Override
    public NodeElement getValue(String key) {
        // The first child whose name matches wins, so children with the same name after the first
        // cannot be read by name.
        ServiceData serviceData = getValueFromServiceData(serviceObject, key);
        if (serviceData != null) {
            // A child of any other collection type gives null, as does no match.
            if (serviceData.getType() == CollectionType.PARAM) {
                return new ObjectNodePrimitive(((AbstractServiceParam) serviceData).getValue());
            } else if (serviceData.getType() == CollectionType.RECORD) {
                return new ServiceDataNode((AbstractServiceObject) serviceData);
            } else if (serviceData.getType() == CollectionType.DATASET) {
                return new ServiceDataList((AbstractServiceList) serviceData);
            }
        }
        return null;
    }

    @Override
    public void setValue(String key, NodeElement nodeElement) {
        if (nodeElement instanceof NodePrimitive) {
            Object serviceDataPrimitive = ((NodePrimitive) nodeElement).getValue();
            // The creator comes from the factory for this service object and builds the param from
            // the raw primitive value.
            ServiceData serviceParam = ServiceDataNodeCreatorFactory.getNodeCreator(serviceObject)
                    .createServiceParam(key, serviceDataPrimitive);
            serviceObject.addParamRecordDataset(serviceParam);
        } else if (nodeElement instanceof ServiceDataNode) {
            ServiceDataNode serviceDataNode = (ServiceDataNode) nodeElement;
            // The nested object is renamed to the key before it is attached, so a read with that
            // key finds it; the rename changes the passed node's own object.
            serviceDataNode.getServiceObject().setName(key);
            serviceObject.addParamRecordDataset(serviceDataNode.getServiceObject());
        } else if (nodeElement instanceof ServiceDataList) {
            ServiceDataList serviceDataList = (ServiceDataList) nodeElement;
            serviceDataList.getServiceList().setName(key);
            serviceObject.addParamRecordDataset(serviceDataList.getServiceList());
        }
    }

    @Override
    public void remove(String key) {
    }

    public Set<String> getKeys() {
        Set<String> keys = new HashSet<>();
        getKeysFromServiceData(keys, serviceObject);
        return keys;
    }

    private void getKeysFromServiceData(Set<String> keys, ServiceData serviceData) {

        // Only direct children are listed; nested records and datasets are not descended into.
        for (ServiceData serviceDataValue : serviceData.getParamRecordDataset()) {
            keys.add(serviceDataValue.getName());
        }
    }

    private ServiceData getValueFromServiceData(ServiceData serviceData, String key) {
        for (ServiceData serviceDataValue : serviceData.getParamRecordDataset()) {
            // Matching ignores case, so the key "Amount" finds a child named "amount".
            if (serviceDataValue.getName().equalsIgnoreCase(key)) {
                return serviceDataValue;
            }
        }
        return null;
    }
}
