/*
 * Factory for output-side nodes. An empty name gives a fresh ServiceOutputNode, RESPONSE gives an
 * empty ResultNode, and every other name, list and primitive goes to a ResultNodeCreator built in
 * the constructor.
 */
package com.solvavo.middleware.mapper;

import com.wellato.mapper.model.AbstractNodeCreator;
import com.wellato.mapper.model.Node;
import com.wellato.mapper.model.NodeElement;
import com.wellato.mapper.model.NodeList;
import com.wellato.mapper.model.NodePrimitive;

import java.util.Map;

public class ServiceOutputNodeCreator extends AbstractNodeCreator {

	/**
	 * Created here, never passed in, so lists and named records on this side always come from
	 * ResultNodeCreator.
	 */
	private ResultNodeCreator nodeCreator;
	private Map<String, NodeElement> map;

	public ServiceOutputNodeCreator(Map<String, NodeElement> map) {
		this.map = map;
		this.nodeCreator = new ResultNodeCreator();
	}

	public Node createNode(String node) {
		// The name must not be null, and the match is exact. ORDER becomes a RecordNode with ID
		// ORDER, while a single space falls through to ResultNodeCreator, whose isBlank check
		// returns another ResultNode.
		if (node.equals("")) {
			return new ServiceOutputNode();
		} else if (node.equals("RESPONSE")) {
			return new ResultNode();
		} else
			return nodeCreator.createNode(node);
	}

	public NodeList createNodeList(String node) {
		return nodeCreator.createNodeList(node);
	}

	public NodePrimitive createNodePrimitive(Object valueObject) {
		return nodeCreator.createNodePrimitive(valueObject);
	}

}
