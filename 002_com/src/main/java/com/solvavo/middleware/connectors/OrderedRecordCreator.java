/*
 * Hands out one Record per DOM node and returns the same Record whenever that node comes again.
 * Records are kept in their nodes' document order unless IGNORE_XPATH_RESPONSE_REORDER is set, in
 * which case creation order is kept. The records and nodes lists share indices.
 */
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

class OrderedRecordCreator {

    private static final Logger LOGGER = LogManager.getLogger(OrderedRecordCreator.class);

    private List<Record> records;
    private List<Node> nodes;
    private Map<Node, Record> recordMap;

    public OrderedRecordCreator() {
        this.records = new ArrayList<>();
        this.nodes = new ArrayList<>();
        this.recordMap = new HashMap<>();
    }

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
        return this.records;
    }

    /**
     * Scans back from the end and inserts after the last node that the new one follows. Example:
     * with [A, C] and B between them, C fails the test and A passes, so i is 1 and the list
     * becomes [A, B, C].
     */
    private int orderNodes(Node node) {
        int i = nodes.size();
        if ((Boolean) XPathProperties.IGNORE_XPATH_RESPONSE_REORDER.getFromConfig()) {
        LOGGER.debug("Skipping the reordering of nodes.");
        } else {

        for (; i > 0; i--) {
            Node existingNode = nodes.get(i - 1);
            if (existingNode.compareDocumentPosition(node) == Node.DOCUMENT_POSITION_FOLLOWING) {
                break;
            }
        }
        }
        return i;
    }
}
