/*
 * Exposes an AbstractServiceObject as a keyed mapper node over its child params, records and
 * datasets. Lookup scans the children in order, matches names ignoring case and returns the first
 * hit, which is wrapped by CollectionType the same way ServiceDataList does. setValue renames
 * nested records and lists to the key before appending them, while primitives become new params
 * from the input or output creator picked by the object's class. remove does nothing, so keys can
 * only be added.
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
        ServiceData serviceData = getValueFromServiceData(this.serviceObject, key);
        if (serviceData != null) {
            if (serviceData.getType() == CollectionType.PARAM) {
                return new ObjectNodePrimitive(((AbstractServiceParam) serviceData).getValue());
            } else if (serviceData.getType() == CollectionType.RECORD) {
                return new ServiceDataNode((AbstractServiceObject) serviceData);
            } else if (serviceData.getType() == CollectionType.DATASET) {
                return new ServiceDataList((AbstractServiceList) serviceData);
            } else
                return null;
        } else {
            return null;
        }
    }

    @Override
    public void setValue(String key, NodeElement nodeElement) {
        if (nodeElement instanceof NodePrimitive) {
            Object serviceDataPrimitive = ((NodePrimitive) nodeElement).getValue();
            ServiceData serviceParam = ServiceDataNodeCreatorFactory
                .getNodeCreator(serviceObject)
                .createServiceParam(key, serviceDataPrimitive);
            // Appends rather than replaces: setting the same key twice leaves two children with
            // that name, and getValue returns whichever the scan reaches first.
            serviceObject.addParamRecordDataset(serviceParam);
        } else if (nodeElement instanceof ServiceDataNode) {
            ServiceDataNode serviceDataNode = (ServiceDataNode) nodeElement;
            // Renaming changes the passed node's own service object, so the caller's node sees the
            // new name too.
            serviceDataNode.getServiceObject().setName(key);
            serviceObject.addParamRecordDataset((((ServiceDataNode) nodeElement).getServiceObject()));
        } else if (nodeElement instanceof ServiceDataList) {
            ServiceDataList serviceDataList = (ServiceDataList) nodeElement;
            serviceDataList.getServiceList().setName(key);
            serviceObject.addParamRecordDataset((((ServiceDataList) nodeElement).getServiceList()));
        }
    }

    /**
     * Because this does nothing, a key set once cannot be cleared through the mapper.
     */
    @Override
    public void remove(String paramName) {
        // No-op
    }

    @Override
    public Set<String> getKeys() {
        Set<String> keys = new HashSet<>();
        getKeysFromServiceData(keys, this.serviceObject);
        return keys;
    }

    private void getKeysFromServiceData(Set<String> keys, ServiceData serviceData) {
        for (ServiceData serviceDataValue : serviceData.getParamRecordDataset()) {
            keys.add(serviceDataValue.getName());
        }

    }

    private ServiceData getValueFromServiceData(ServiceData serviceData, String paramName) {
        for (ServiceData serviceDataValue : serviceData.getParamRecordDataset()) {
            // For example, getValue("CUSTID") finds a child named "custId".
            if (serviceDataValue.getName().equalsIgnoreCase(paramName)) {
                return serviceDataValue;
            }
        }
        return null;
    }
}
