/*
 * Presents a string-keyed map as a mapper node. Reads wrap datasets and records in their node
 * types, unwrap a Param to its object value, and wrap anything else as a primitive. Writes do the
 * reverse, storing a primitive's raw value, a record or a dataset. The map is held by reference,
 * so changes made through the node appear in the caller's map.
 */
package com.solvavo.middleware.mapper;

import com.wellato.mapper.model.AbstractNode;
import com.wellato.mapper.model.NodeElement;
import com.wellato.mapper.model.NodePrimitive;
import com.wellato.mapper.model.impl.object.ObjectNodePrimitive;
import com.solvavo.middleware.dataobject.Dataset;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Record;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MapNode extends AbstractNode {

	private final Map<String, Object> inputMap;

	/**
	 * Defaults to an empty HashMap, which the node then owns.
	 */
	public MapNode() {
		this(new HashMap<String, Object>());
	}

	public MapNode(Map<String, Object> nodeMap) {
		this.inputMap = nodeMap;
	}

	@Override
	public NodeElement getValue(String nodeName) {
		Object nodeValue = getInputMap().get(nodeName);

		// An absent key and a key mapped to null both give null.
		if (nodeValue == null) {
			return null;
		}

		if (nodeValue instanceof Dataset) {
			return new DatasetNode((Dataset) nodeValue);
		} else if (nodeValue instanceof Record) {
			return new RecordNode((Record) nodeValue);
		} else if (nodeValue instanceof Param) {
			// a Param value is unwrapped to its object value
			return new ObjectNodePrimitive(((Param) nodeValue).getObjectValue());
		}

		return new ObjectNodePrimitive(nodeValue);
	}

	@Override
	public void setValue(String key, NodeElement nodeElement) {
		// Any other element type is ignored and the map stays unchanged.
		if (nodeElement instanceof NodePrimitive) {
			Object object = ((NodePrimitive) nodeElement).getValue();
			inputMap.put(key, object);
		} else if (nodeElement instanceof RecordNode) {
			RecordNode recNode = (RecordNode) nodeElement;
			inputMap.put(key, recNode.getRecord());
		} else if (nodeElement instanceof DatasetNode) {
			DatasetNode datasetNode = (DatasetNode) nodeElement;
			inputMap.put(key, datasetNode.getDataset());
		}
	}

	public Map<String, Object> getInputMap() {
		return inputMap;
	}

	@Override
	public void remove(String key) {
		inputMap.remove(key);
	}

	@Override
	public Set<String> getKeys() {
		// This is the map's own key view, not a copy, so removing from it removes entries from the
		// map.
		return inputMap.keySet();
	}
}
