/*
 * Presents a Record as a mapper node whose children are its params, nested records and datasets.
 * Reads try these three in that order under the same name. Writes add a Param, a record or a
 * dataset depending on the element type. Primitive writes also store a string form and a type
 * label from getType. getKeys collects names from the record itself and from the params of the
 * records inside its datasets.
 */
package com.solvavo.middleware.mapper;

import com.wellato.mapper.model.AbstractNode;
import com.wellato.mapper.model.NodeElement;
import com.wellato.mapper.model.NodePrimitive;
import com.wellato.mapper.model.impl.object.ObjectNodePrimitive;
import com.solvavo.middleware.dataobject.Dataset;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Record;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RecordNode extends AbstractNode {

	private final Record record;

	/**
	 * Creates an empty record carrying the given id.
	 */
	public RecordNode(String recordId) {
		this(new Record());
		record.setID(recordId);
	}

	public RecordNode(Record record) {
		this.record = record;
	}

	public Record getRecord() {
		return record;
	}

	@Override
	public NodeElement getValue(String nodeName) {
		// If the same name is used for more than one child, a param wins over a nested record, and
		// a nested record wins over a dataset.
		Object nodeValue = record.getParam(nodeName);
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
		if (nodeElement instanceof NodePrimitive) {
			Object object = ((NodePrimitive) nodeElement).getValue();
			Param param = new Param();
			param.setName(key);
			param.setObjectValue(object);
			// A null value is stored only as the object value; the string value and type stay
			// unset.
			if (object != null) {
				// also store the value as a string, together with its
				// primitive type
				param.setValue(String.valueOf(object));
				// For example, Integer 5 gives value "5" and type "int", while Long 5 gives value
				// "5" and type "number".
				param.setType(getType(object));
			}

			record.setParam(param);
		} else if (nodeElement instanceof RecordNode) {
			RecordNode recordNode = (RecordNode) nodeElement;
			// The key argument is not used for records or datasets.
			record.setRecord(recordNode.getRecord());
		} else if (nodeElement instanceof DatasetNode) {
			DatasetNode datasetNode = (DatasetNode) nodeElement;
			record.setDataset(datasetNode.getDataset());
		}
	}

	@Override
	public void remove(String key) {
		// Do nothing
	}

	@Override
	public Set<String> getKeys() {
		Set<String> keys = new HashSet<>();

		// Keys mix levels: each dataset's id, every param name of every record inside each
		// dataset, and this record's nested record keys and param names.
		Map<String, Dataset> datasetsMap = record.getDatasetsMap();
		for (String datasetkey : datasetsMap.keySet()) {
			// The id comes from the dataset object itself, not from its map key.
			keys.add(datasetsMap.get(datasetkey).getId());

			ArrayList<Record> records = datasetsMap.get(datasetkey).getRecords();

			for (int i = 0; i < records.size(); i++) {
				keys.addAll(records.get(i).getParamsMap().keySet());
			}
		}

		keys.addAll(record.getRecordsMap().keySet());
		keys.addAll(record.getParamsMap().keySet());

		return keys;
	}

	/**
	 * Integer and Double are tested before Number so they get specific labels. Other numbers, such
	 * as Long, get "number", and strings or other objects get an empty label.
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
