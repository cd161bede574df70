/*
 * Adapts a service list whose items can be params, records or datasets into a mapper node list.
 * Each item's collection type decides how it is exposed: a PARAM becomes a primitive holding its
 * value, a RECORD a ServiceDataNode, and a DATASET a nested ServiceDataList, so lists can nest to
 * any depth. addNodeElement works the other way, unwrapping record and list nodes and turning
 * primitives into new service params.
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
		if(serviceList == null) {
			return null;
		}
		return IterableWrapper.transformedIterable(serviceList.getParamRecordDataset(), servData -> getNodeElement(servData));
	}

	public void addNodeElement(NodeElement nodeElement) {
		if (nodeElement instanceof NodePrimitive) {
			Object serviceDataPrimitive = ((NodePrimitive) nodeElement).getValue();
			// A primitive has no name of its own, so it is wrapped in a param with an empty name,
			// built by the creator the factory picks for this list.
			ServiceData serviceParam = ServiceDataNodeCreatorFactory.getNodeCreator(serviceList).createServiceParam("", serviceDataPrimitive);
			serviceList.addParamRecordDataset(serviceParam);
		} else if (nodeElement instanceof ServiceDataNode) {
			serviceList.addParamRecordDataset(((ServiceDataNode) nodeElement).getServiceObject());
		} else if (nodeElement instanceof ServiceDataList) {
			serviceList.addParamRecordDataset(((ServiceDataList) nodeElement).getServiceList());
		}
	}

	public NodeElement get(int index) {
		// The index goes straight to the underlying list, and the item is converted the same way
		// iteration converts it.
		ServiceData serviceData = serviceList.getParamRecordDataset().get(index);
		return getNodeElement(serviceData);
	}
	
	private NodeElement getNodeElement(ServiceData servData) {
		// An item whose type is none of PARAM, RECORD or DATASET comes back as null.
		if (servData.getType() == CollectionType.PARAM) {
			return new ObjectNodePrimitive(((AbstractServiceParam) servData).getValue());
		} else if (servData.getType() == CollectionType.RECORD) {
			return new ServiceDataNode(((AbstractServiceObject) servData));
		} else if (servData.getType() == CollectionType.DATASET) {
			return new ServiceDataList(((AbstractServiceList) servData));
		}
		return null;
	}
}
