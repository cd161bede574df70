package com.solvavo.middleware.connectors;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.commons.constants.XPathProperties;
import com.solvavo.middleware.dataobject.Record;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * 
 * This class is used to reorder the nodes in the api response based on the xml document's
 * nodelist and creating records based on the order of the nodes.
 * 
 * If ignoreXpathReorder is set to true, the records will be created based on the order received.
 *
 **/
class OrderedRecordCreator {
	private static final Logger LOGGER = Logger.getLogger(OrderedRecordCreator.class);

	private List<Record> records = new ArrayList<>();
    private List<Node> nodes = new ArrayList<>();
    private Map<Node, Record> recordMap = new HashMap<>();
	
    /**
	 * Utility method to create a response Record based on a node. The created Record will be added to the list of Records
     * to maintain the same order of the nodes in which they occur in the xml App api response. If a record already exists for the node,
     * the same instance of the record will be returned.
	 * 
	 * @param node the node to be converted to a record
	 * 
	 * @return the created Record for the node. If a record already exists for the node, the same instance of the record
	 *         will be returned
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

	/**
	 * @return the list of records
	 */
	public List<Record> getRecords() {
        return records;
    }

    /**
     * get the order of nodes based on the position they occur in the xml document.
     * The node is inserted right after the last existing node that it follows in the document.
     * If ignoreXpathReorder is enabled, then the nodes are not reordered.
     * 
     * @param node the node to be reordered based on position in the document
     * @return the reordered position of the given node
     */
    private int orderNodes(Node node) {
        int i = nodes.size();
        boolean ignoreReorder = (boolean) XPathProperties.IGNORE_XPATH_RESPONSE_REORDER.getFromConfig();
    	if (ignoreReorder) {
        	LOGGER.D().debugLog(Logger.T, "Skipping the reordering of nodes.");
        	return i;
        }
        while (i > 0) {
            Node existingNode = nodes.get(i-1);
            short compareDocPosition = existingNode.compareDocumentPosition(node);
            if ((compareDocPosition & Node.DOCUMENT_POSITION_FOLLOWING) != 0) {
                break;
            }
            --i;
        }
        return i;
    }
}
