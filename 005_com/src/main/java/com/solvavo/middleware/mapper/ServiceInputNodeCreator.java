/*
 * Factory for input-side nodes. An empty name gives a fresh ServiceInputNode, REQUEST gives the
 * root entity of the given EntityNodeCreator, and every other name, as well as all lists and
 * primitives, is left to that creator.
 */
package com.solvavo.middleware.mapper;

import com.wellato.mapper.model.Node;
import com.wellato.mapper.model.NodeElement;
import com.wellato.mapper.model.NodeList;
import com.wellato.mapper.model.NodePrimitive;

import java.util.Map;

public class ServiceInputNodeCreator extends AbstractNodeCreator {

	/**
	 * Every node, list or primitive that is not built for the empty name is produced by this
	 * creator.
	 */
	private EntityNodeCreator nodeCreator;
	private Map<String, NodeElement> map;

	public ServiceInputNodeCreator(Map<String, NodeElement> map, EntityNodeCreator nodeCreator) {
		this.map = map;
		this.nodeCreator = nodeCreator;
	}

	public Node createNode(String node) {
		// The name must not be null, and the comparison is exact, so request or a single space go
		// on to nodeCreator.createNode.
		if (node.equals("")) {
			return new ServiceInputNode();
		} else if (node.equals("REQUEST")) {
			return nodeCreator.createRootEntity();
		} else {
			return nodeCreator.createNode(node);
		}
	}

	public NodeList createNodeList(String node) {
		return nodeCreator.createNodeList(node);
	}

	public NodePrimitive createNodePrimitive(Object valueObject) {
		return nodeCreator.createNodePrimitive(valueObject);
	}

}
