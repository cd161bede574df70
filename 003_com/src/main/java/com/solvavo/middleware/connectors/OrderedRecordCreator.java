package com.solvavo.middleware.connectors;

import com.solvavo.commons.constants.XPathProperties;
import com.solvavo.middleware.dataobject.Record;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Node;

/**
 * Helper class for creating instance of <code>Record</code> in a normalized
 * order.
 * 
 *
 */
class OrderedRecordCreator {

	private static final Logger LOGGER = LogManager.getLogger(OrderedRecordCreator.class);
	private List<Record> records;
	private List<Node> nodes;
	private Map<Node, Record> recordMap;

	public OrderedRecordCreator() {
		records = new ArrayList<>();
		nodes = new ArrayList<>();
		recordMap = new HashMap<>();
	}

	/**
	 * Creates the new instance of the <code>Record</code>. New instances of the
	 * <code>Record</code> are stored in order same as there corresponding
	 * <code>Node</code> order occurring within document tree.
	 * 
	 * @param node
	 * @return the new instance of the <code>Record</code> in appropriate order
	 */
	public Record createRecord(Node node) {
		Record record;
		if (recordMap.containsKey(node)) {
			record = recordMap.get(node);
		} else {
			record = new Record();

			int i = orderNodes(node);
			nodes.add(i, node);
			records.add(i, record);
			recordMap.put(node, record);
		}

		return record;
	}

	public List<Record> getRecords() {
		return records;
	}
	private int orderNodes(Node node) {
		int i = nodes.size();
		boolean ignoreReorder = (boolean) XPathProperties.IGNORE_XPATH_RESPONSE_REORDER.getFromConfig();
		if (ignoreReorder) {
			LOGGER.debug("Skipping the reordering of nodes.");
			return i;
		}
		while (i > 0) {
			Node existingNode = nodes.get(i - 1);
			if ((existingNode.compareDocumentPosition(node) & Node.DOCUMENT_POSITION_FOLLOWING) != 0) {
				break;
			}
			i--;
		}

		return i;
	}
}
