/*
 * Presents a service Result as a mapper node, following the same scheme as RecordNode. Reads look
 * for a param, then a record, then a dataset by name. Writes add a Param, record or dataset by
 * element type. Keys combine dataset ids, the params of records inside datasets, and the result's
 * own params and records.
 */
package com.solvavo.middleware.mapper;

import com.wellato.mapper.model.AbstractNode;
import com.wellato.mapper.model.NodeElement;
import com.wellato.mapper.model.NodePrimitive;
import com.wellato.mapper.model.impl.object.ObjectNodePrimitive;
import com.solvavo.middleware.dataobject.Dataset;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Record;
import com.solvavo.middleware.dataobject.Result;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ResultNode extends AbstractNode {

	private final Result result;

	/**
	 * Starts from an empty Result for output mapping to fill in.
	 */
	public ResultNode() {
		this(new Result());
	}

	public ResultNode(Result result) {
		this.result = result;
	}

	public Result getResult() {
		return result;
	}

	@Override
	public NodeElement getValue(String nodeName) {
		// Lookup uses the result's find methods, and the param-then-record-then-dataset order
		// decides which child wins when names are shared.
		Object nodeValue = result.findParam(nodeName);
		if (nodeValue != null) {
			return new ObjectNodePrimitive(((Param) nodeValue).getObjectValue());
		}

		nodeValue = result.getRecordById(nodeName);
		if (nodeValue != null) {
			return new RecordNode((Record) nodeValue);
		}

		nodeValue = result.findDataset(nodeName);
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
			// also store the value as a string
			param.setValue(object == null ? null : String.valueOf(object));
			result.setParam(param);
		} else if (nodeElement instanceof RecordNode) {
			RecordNode recNode = (RecordNode) nodeElement;
			// As in RecordNode, the key is not used for records or datasets.
			result.setRecord(recNode.getRecord());
		} else if (nodeElement instanceof DatasetNode) {
			DatasetNode datasetNode = (DatasetNode) nodeElement;
			result.setDataSet(datasetNode.getDataset());
		}
	}

	@Override
	public void remove(String key) {
		// Do nothing
	}

	@Override
	public Set<String> getKeys() {
		Set<String> keys = new HashSet<>();

		Map<String, Dataset> datasetsMap = result.getDatasetsMap();
		// Each dataset adds its own id, plus the param names of every record it holds.
		for (String datasetkey : datasetsMap.keySet()) {
			keys.add(datasetsMap.get(datasetkey).getId());

			ArrayList<Record> records = datasetsMap.get(datasetkey).getRecords();

			for (int i = 0; i < records.size(); i++) {
				keys.addAll(records.get(i).getParamsMap().keySet());
			}
		}

		keys.addAll(result.getParamsMap().keySet());
		keys.addAll(result.getRecordsMap().keySet());
		return keys;
	}

	@Override
	public String toString() {
		return "ResultNode [result=" + result + "]";
	}
}
