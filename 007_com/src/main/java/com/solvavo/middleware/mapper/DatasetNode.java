/*
 * Wraps a Dataset as a mapper node list whose elements are RecordNode views over the dataset's
 * records. Elements added to the list are stored as records in the dataset.
 */
package com.solvavo.middleware.mapper;

import com.wellato.mapper.model.AbstractNodeList;
import com.wellato.mapper.model.NodeElement;
import com.solvavo.middleware.dataobject.Dataset;
import com.solvavo.middleware.dataobject.Record;

public class DatasetNode extends AbstractNodeList {

	private final Dataset dataset;

	/**
	 * Starts from a new empty dataset and gives it the requested id.
	 */
	public DatasetNode(String datasetId) {
		this(new Dataset());
		dataset.setId(datasetId);
	}

	public DatasetNode(Dataset dataset) {
		this.dataset = dataset;
	}

	public Dataset getDataset() {
		return dataset;
	}

	@Override
	public void addNodeElement(NodeElement node) {
		// Only RecordNode elements are added; any other element type is ignored.
		if (node instanceof RecordNode) {
			RecordNode recNode = (RecordNode) node;
			dataset.setRecord(recNode.getRecord());
		}
	}

	@Override
	public Iterable<NodeElement> getNodeElements() {
		if (dataset == null) {
			return null;
		}

		// Each record is wrapped in a RecordNode that holds the record itself, so writes through
		// an element change the dataset's record.
		return new IterableWrapper<>(dataset.getRecords(), new IteratorWrapper.Converter<Record, NodeElement>() {
			@Override
			public NodeElement convert(Record src) {
				return new RecordNode(src);
			}
		});
	}
}
