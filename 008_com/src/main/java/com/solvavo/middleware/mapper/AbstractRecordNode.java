/*
 * Exposes a record's params, child records and datasets as mapper nodes, keyed by param name or by
 * record and dataset id. Reads wrap params as object primitives and nested records or datasets as
 * RecordNode and DatasetNode. Writes go the other way: primitives become params, and node wrappers
 * are unwrapped back into the record.
 */
package com.solvavo.middleware.mapper;

import com.wellato.mapper.model.AbstractNode;
import com.wellato.mapper.model.NodeElement;
import com.wellato.mapper.model.NodePrimitive;
import com.wellato.mapper.model.impl.object.ObjectNodePrimitive;
import com.solvavo.middleware.dataobject.AbstractRecord;
import com.solvavo.middleware.dataobject.Dataset;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Record;

import java.util.HashSet;
import java.util.Set;

abstract class AbstractRecordNode<T extends AbstractRecord> extends AbstractNode {

    private final T record;

    AbstractRecordNode(T record) {

        this.record = record;
    }

    public T getRecord() {

        return record;
    }

    @Override
    public NodeElement getValue(String nodeName) {
        // Lookup order is param name, then record id, then dataset id, so when a param and a child
        // record share a name the param wins.
        Object nodeValue = record.getParamByName(nodeName);
        if (nodeValue != null) {
            return new ObjectNodePrimitive(((Param) nodeValue).getObjectValue());
        }
        nodeValue = record.getRecordById(nodeName);
        if (nodeValue != null) {
            return new RecordNode((Record) nodeValue);
        }
        nodeValue = record.getDatasetById(nodeName);
        if (nodeValue != null) {
            return new DatasetNode((Dataset) nodeValue);
        }
        return null;
    }

    @Override
    public void setValue(String key, NodeElement nodeElement) {
        // A primitive updates the param of that name, or creates and adds one; any element that is
        // not a primitive, RecordNode or DatasetNode is ignored.
        if (nodeElement instanceof NodePrimitive) {
            Object object = ((NodePrimitive) nodeElement).getValue();
            Param param = record.getParamByName(key);
            if (param == null) {
                param = new Param();
                param.setName(key);
                record.addParam(param);
            }
            // The object value is set even when it is null, but the string value and type are only
            // refreshed for non-null values, so a null write keeps the previous string value and
            // type.
            param.setObjectValue(object);
            if (object != null) {
                param.setValue(String.valueOf(object));
                param.setType(getType(object));
            }
        } else if (nodeElement instanceof RecordNode) {
            RecordNode recordNode = (RecordNode) nodeElement;
            record.addRecord(recordNode.getRecord());
        } else if (nodeElement instanceof DatasetNode) {
            DatasetNode datasetNode = (DatasetNode) nodeElement;
            record.addDataset(datasetNode.getDataset());
        }
    }

    @Override
    public void remove(String key) {
    }

    public Set<String> getKeys() {

        Set<String> keys = new HashSet<>();
        // Keys include each dataset id and the param names of every record inside each dataset,
        // not just this record's own members; the set drops duplicates.
        for (Dataset dataset : record.getAllDatasets()) {
            keys.add(dataset.getId());
            for (Record rec : dataset.getAllRecords()) {
                keys.addAll(rec.getNameOfAllParams());
            }
        }

        keys.addAll(record.getIdOfAllRecords());
        keys.addAll(record.getNameOfAllParams());
        return keys;
    }

    /**
     * Maps the Java type to a label: Integer 5 gives "int", Long 5 falls to the Number branch and
     * gives "number", and a String gives "".
     */
    private static String getType(Object object) {
        if (object instanceof Integer) {
            return "int";
        } else if (object instanceof Double) {
            return "double";
        } else if (object instanceof Number) {
            return "number";
        } else if (object instanceof Boolean) {
            return "boolean";
        }
        return "";
    }

}
