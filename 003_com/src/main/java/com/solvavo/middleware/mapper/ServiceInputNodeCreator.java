/*
 * Wraps another node creator and intercepts node creation by name for service input. An empty name
 * gives a fresh ServiceInputNode; request_headers, session and criteria come from the supplied
 * map, cast to Node; request_out takes a root-specific path chosen by the delegate's class. Any
 * other name, and every list and primitive, is passed to the delegate unchanged.
 */
package com.solvavo.middleware.mapper;

import com.wellato.mapper.model.AbstractNodeCreator;
import com.wellato.mapper.model.Node;
import com.wellato.mapper.model.NodeElement;
import com.wellato.mapper.model.NodeList;
import com.wellato.mapper.model.NodePrimitive;

import java.util.Map;

public class ServiceInputNodeCreator extends AbstractNodeCreator {

    private final Map<String, NodeElement> map;
    private final AbstractNodeCreator nodeCreator;

    public ServiceInputNodeCreator(final Map<String, NodeElement> map, final AbstractNodeCreator nodeCreator) {
        this.map = map;
        this.nodeCreator = nodeCreator;
    }

    @Override
    public Node createNode(final String name) {
        if ("".equals(name)) {
            return new ServiceInputNode();
        } else if ("request_headers".equals(name) || "session".equals(name)
                    || "criteria".equals(name)) {
                // A key absent from the map returns null, and a stored element that is not a Node
                // throws ClassCastException.
                return (Node) map.get(name);
        } else if (name.equals("request_out")) {
        	if (nodeCreator instanceof EntityNodeCreator) {
        		EntityNodeCreator entityNodecreator = (EntityNodeCreator) nodeCreator;
        		// Entity delegates build a root entity here instead of a named node.
        		return entityNodecreator.createRootEntity();
        	} else if (nodeCreator instanceof ServiceDataInputNodeCreator) {
        		ServiceDataInputNodeCreator serviceDataInputNodeCreator = (ServiceDataInputNodeCreator) nodeCreator;
        		return serviceDataInputNodeCreator.createNode(name);
        	} else if (nodeCreator instanceof ServiceDataOutputNodeCreator) {
        		ServiceDataOutputNodeCreator serviceDataOutputNodeCreator = (ServiceDataOutputNodeCreator) nodeCreator;
        		return serviceDataOutputNodeCreator.createNode(name);
        	}
        	// Delegates of any other class get a plain MapNode for request_out instead of their
        	// own createNode result.
        	return new MapNode();
        } else {
        	return nodeCreator.createNode(name);
        }
    }

    @Override
    public NodeList createNodeList(final String name) {
        return nodeCreator.createNodeList(name);
    }

    @Override
    public NodePrimitive createNodePrimitive(final Object value) {
        return nodeCreator.createNodePrimitive(value);
    }
}
