package com.solvavo.middleware.mapper;

import com.wellato.mapper.model.AbstractNodeCreator;
import com.wellato.mapper.model.Node;
import com.wellato.mapper.model.NodeList;
import com.wellato.mapper.model.NodePrimitive;
import com.wellato.mapper.model.impl.object.ObjectNodePrimitive;

import org.apache.commons.lang.StringUtils;

/**
 * Creates the AbstractNode objects specific to the output of the service which
 * needs to be mapped (converted) to the ResultObject
 */
public class ResultNodeCreator extends AbstractNodeCreator {

	/**
	 * An empty name gives the service output node, the key "response_out"
	 * gives a new result node, and any other name gives a new record node with
	 * that id.
	 */
	@Override
	public Node createNode(String nodeName) {
		if (StringUtils.isEmpty(nodeName)) {
			return new ServiceOutputNode();
		}

		// Compared case-sensitively.
		if (nodeName.equals("response_out")) {
			return new ResultNode();
		}

		// Uses the name as the record id.
		return new RecordNode(nodeName);
	}

	@Override
	public NodeList createNodeList(String nodeName) {
		// Every list becomes a DatasetNode with the name as its id.
		return new DatasetNode(nodeName);
	}

	@Override
	public NodePrimitive createNodePrimitive(Object value) {
		return new ObjectNodePrimitive(value);
	}
}
