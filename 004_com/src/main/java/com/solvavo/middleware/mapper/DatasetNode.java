/*
 * Exposes a dataset as a mapper node list whose elements are its records, each wrapped as a
 * RecordNode when read. Only RecordNode elements can be added; any other node is silently ignored.
 */
package com.solvavo.middleware.mapper;

import com.wellato.mapper.model.AbstractNodeList;
import com.wellato.mapper.model.NodeElement;
import com.wellato.mapper.util.IterableWrapper;
import com.solvavo.middleware.dataobject.Dataset;
import com.solvavo.middleware.dataobject.Record;

class DatasetNode extends AbstractNodeList {

	private final Dataset dataset;

	/**
	 * Starts an empty dataset that carries only the given id.
	 */
	DatasetNode(String datasetId) {
		this(new Dataset());
		dataset.setId(datasetId);
	}

	DatasetNode(Dataset dataset) {
		this.dataset = dataset;
	}

	public Dataset getDataset() {
		return dataset;
	}

	public void addNodeElement(NodeElement node) {
		if (node instanceof RecordNode) {
			RecordNode recNode = (RecordNode) node;
			dataset.addRecord(recNode.getRecord());
		}
	}

	@Override
	public Iterable<NodeElement> getNodeElements() {
		if (dataset == null) {
			return null;
		}
		return IterableWrapper.transformedIterable(dataset.getAllRecords(), RecordNode::new);
	}

	public NodeElement get(int index) {
		Record record = dataset.getRecord(index);
		// Returns null, not an exception, when the dataset yields no record for the index.
		return record != null ? new RecordNode(record) : null;
	}
}
