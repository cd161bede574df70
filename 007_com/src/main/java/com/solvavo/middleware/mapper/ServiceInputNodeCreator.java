/*
 * Builds nodes for mapping service input. Three reserved names are handled here; every other name,
 * and all lists and primitives, are passed to the wrapped creator. The empty name gives a
 * ServiceInputNode, and "request_headers" returns the element stored in the supplied map.
 * "request_out" gives a root entity when the wrapped creator is an EntityNodeCreator and a new
 * MapNode otherwise.
 */
package com.solvavo.middleware.mapper;

import com.wellato.mapper.model.AbstractNodeCreator;
import com.wellato.mapper.model.Node;
import com.wellato.mapper.model.NodeElement;
import com.wellato.mapper.model.NodeList;
import com.wellato.mapper.model.NodePrimitive;

import java.util.Map;

public class ServiceInputNodeCreator extends AbstractNodeCreator {

	private final AbstractNodeCreator nodeCreator;

	private final Map<String, NodeElement> map;

	public ServiceInputNodeCreator(Map<String, NodeElement> map, AbstractNodeCreator nodeCreator) {
		this.map = map;
		this.nodeCreator = nodeCreator;
	}

	@Override
	public Node createNode(String nodeName) {
		// A null name throws NullPointerException here.
		if (nodeName.equals("")) {
			return new ServiceInputNode();
		} else if (nodeName.equals("request_headers")) {
			// A missing entry returns null, and a stored element that is not a Node fails the
			// cast.
			return (Node) map.get(nodeName);
		} else if (nodeName.equals("request_out")) {
			if (nodeCreator instanceof EntityNodeCreator) {
				EntityNodeCreator entityNodecreator = (EntityNodeCreator) nodeCreator;
				return entityNodecreator.createRootEntity();
			} else {
				return new MapNode();
			}
		} else {
			return nodeCreator.createNode(nodeName);
		}
	}

	@Override
	public NodeList createNodeList(String nodeName) {
		return nodeCreator.createNodeList(nodeName);
	}

	@Override
	public NodePrimitive createNodePrimitive(Object value) {
		return nodeCreator.createNodePrimitive(value);
	}

}
