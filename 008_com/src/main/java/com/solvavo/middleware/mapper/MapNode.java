/*
 * Wraps a String-to-Object map as a mapper node so records, datasets, params and plain values can
 * be read and written by key. Reads turn stored objects into node wrappers, and writes unwrap
 * those wrappers so the map holds the underlying objects.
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

    public MapNode() {
        this(new HashMap<>());
    }

    /**
     * The given map is kept by reference, and getInputMap returns that same map, so the caller
     * sees every write.
     */
    public MapNode(Map<String, Object> nodeMap) {
        this.inputMap = nodeMap;
    }

    @Override
    public NodeElement getValue(String nodeName) {
        // Checks run in order: Dataset, Record, Param (unwrapped to its object value), a
        // NodeElement returned as is, then anything else wrapped as a primitive; Integer 3 becomes
        // an ObjectNodePrimitive of 3.
        Object nodeValue = getInputMap().get(nodeName);
        if (nodeValue == null) {
            return null;
        }
        if (nodeValue instanceof Dataset) {
            return new DatasetNode((Dataset) nodeValue);
        }
        if (nodeValue instanceof Record) {
            return new RecordNode((Record) nodeValue);
        }
        if (nodeValue instanceof Param) {
            Param param = (Param) nodeValue;
            return new ObjectNodePrimitive(param.getObjectValue());
        }
        if (nodeValue instanceof NodeElement) {
            return (NodeElement) nodeValue;
        }
        return new ObjectNodePrimitive(nodeValue);
    }

    @Override
    public void setValue(String key, NodeElement nodeElement) {

        if (nodeElement instanceof NodePrimitive) {
            Object object = ((NodePrimitive) nodeElement).getValue();
            inputMap.put(key, object);
        } else if (nodeElement instanceof RecordNode) {
            RecordNode recNode = (RecordNode) nodeElement;
            inputMap.put(key, recNode.getRecord());
        } else if (nodeElement instanceof DatasetNode) {
            DatasetNode datasetNode = (DatasetNode) nodeElement;
            inputMap.put(key, datasetNode.getDataset());
        } else {
            // Node types other than primitives, RecordNode and DatasetNode are stored as the node
            // itself, and getValue returns them unchanged.
            inputMap.put(key, nodeElement);
        }
    }

    public Map<String, Object> getInputMap() {

        return inputMap;
    }

    @Override
    public void remove(String key) {
        inputMap.remove(key);
    }

    public Set<String> getKeys() {
        return inputMap.keySet();
    }

}
