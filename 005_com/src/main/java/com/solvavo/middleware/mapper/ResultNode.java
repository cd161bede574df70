/*
 * Lets the mapper read and write a dataobject Result, the root of a service response, as a node. A
 * read searches params, then records, then datasets and wraps the first match. A write unwraps a
 * primitive, record or dataset element and stores it in the result. ServiceOutputNodeCreator makes
 * one for the name RESPONSE, and ResultNodeCreator makes one for blank names.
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
import com.solvavo.middleware.dataobject.Result;

public class ResultNode extends AbstractNode {

	private Result result;

	public ResultNode() {
		// Starts from an empty Result, which setValue then fills.
		result = new Result();
	}

	public ResultNode(Result result) {
		this.result = result;
	}

	@Override
	public NodeElement getValue(String node) {
		// look the node up as a param, then a record, then a dataset
		Object nodeValue = getResult().findParam(node);
		if (nodeValue != null) {
			// A name used by both a param and a record resolves to the param, because params are
			// checked first.
			return new ObjectNodePrimitive(((Param) nodeValue).getObjectValue());
		}
		nodeValue = getResult().getRecordById(node);
		if (nodeValue != null) {
			return new RecordNode((Record) nodeValue);
		}
		nodeValue = getResult().findDataset(node);
		if (nodeValue != null) {
			return new DatasetNode((Dataset) nodeValue);
		}
		// A name that is not found anywhere yields null.
		return null;
	}

	@Override
	public void setValue(String name, NodeElement nodeElement) {
		// Primitives are checked first, then single nodes, then lists; an element matching none of
		// these is silently ignored.
		if (nodeElement instanceof NodePrimitive) {
			Object object = ((NodePrimitive) nodeElement).getValue();
			Param param = new Param();
			param.setName(name);
			param.setObjectValue(object);
			// The Param keeps both an object value and a string value of the same input.
			param.setValue((String) object);
			this.getResult().setParam(param);
		} else if (nodeElement instanceof Node) {
			RecordNode recNode = (RecordNode) nodeElement;
			// The record is stored by reference, so later edits made through recNode still reach
			// this result.
			this.getResult().setRecord(recNode.getRecord());
		} else if (nodeElement instanceof NodeList) {
			DatasetNode datasetNode = (DatasetNode) nodeElement;
			this.getResult().setDataSet(datasetNode.getDataset());
		}
	}

	/**
	 * @return the result
	 */
	public Result getResult() {
		return result;
	}

	/**
	 * @param result
	 *            the result to set
	 */
	public void setResult(Result result) {
		this.result = result;
	}

	@Override
	public void remove(String key) {
		// removal is a no-op for results
	}

}
