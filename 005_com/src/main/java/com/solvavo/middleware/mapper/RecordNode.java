/*
 * Lets the mapper read and write a dataobject Record as a node. A read returns a new wrapper
 * around the first child that matches the name. A write unwraps the node element and stores its
 * Param, Record or Dataset in the record. Nested records and datasets come back as further
 * RecordNode and DatasetNode wrappers, so a path can descend through them.
 */
package com.solvavo.middleware.mapper;

import com.wellato.mapper.model.Node;
import com.wellato.mapper.model.NodeElement;
import com.wellato.mapper.model.NodeList;
import com.wellato.mapper.model.NodePrimitive;
import com.wellato.mapper.model.impl.object.ObjectNodePrimitive;
import com.solvavo.middleware.dataobject.Dataset;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Record;

public class RecordNode extends AbstractNode {

	/**
	 * The wrapped record; reads and writes go straight to it, and setRecord swaps which record
	 * this node works on.
	 */
	private Record record;

	public RecordNode(String recordId) {
		// Starts an empty record tagged with the given ID, which is how ResultNodeCreator builds a
		// named node.
		record = new Record();
		record.setID(recordId);
	}

	public RecordNode(Record record) {
		this.record = record;
	}

	/**
	 * @return the record
	 */
	public Record getRecord() {
		return record;
	}

	/**
	 * @param record
	 *            the record to set
	 */
	public void setRecord(Record record) {
		this.record = record;
	}

	@Override
	public NodeElement getValue(String node) {
		// look the node up as a param, then a record, then a dataset
		Object nodeValue = getRecord().getParam(node);
		if (nodeValue != null) {
			// The first match wins: a name used by both a param and a nested record resolves to
			// the param.
			return new ObjectNodePrimitive(((Param) nodeValue).getObjectValue());
		}
		nodeValue = getRecord().getRecordById(node);
		if (nodeValue != null) {
			return new RecordNode((Record) nodeValue);
		}
		nodeValue = getRecord().getDatasetById(node);
		if (nodeValue != null) {
			return new DatasetNode((Dataset) nodeValue);
		}
		// When no param, record or dataset has the name, the result is null.
		return null;
	}

	@Override
	public void setValue(String name, NodeElement nodeElement) {
		// The order of these checks decides which branch an element takes if it implements more
		// than one of these interfaces.
		if (nodeElement instanceof NodePrimitive) {
			Object object = ((NodePrimitive) nodeElement).getValue();
			Param param = new Param();
			param.setName(name);
			// The new Param gets the value twice, once as an object and once as a string.
			param.setObjectValue(object);
			param.setValue((String) object);
			this.getRecord().setParam(param);
		} else if (nodeElement instanceof Node) {
			RecordNode recNode = (RecordNode) nodeElement;
			// The nested record is stored as it is, so later changes made through recNode reach
			// the same record object.
			this.getRecord().setRecord(recNode.getRecord());
		} else if (nodeElement instanceof NodeList) {
			DatasetNode datasetNode = (DatasetNode) nodeElement;
			this.getRecord().setDataset(datasetNode.getDataset());
		}
	}

	@Override
	public void remove(String key) {
		// removal is a no-op for records
	}

}
