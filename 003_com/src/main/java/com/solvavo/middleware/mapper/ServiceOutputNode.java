package com.solvavo.middleware.mapper;

import com.wellato.mapper.model.NodeElement;

import java.util.Map;

/**
 * {@link ServiceOutputNode} is accessor for the Datastructure present in the
 * service output
 * 
 *
 */
public class ServiceOutputNode extends AbstractMapNode {

    /**
     * Starts with an empty backing map.
     */
    public ServiceOutputNode() {
    }

    public ServiceOutputNode(Map<String, NodeElement> serviceOutput) {
        super(serviceOutput);
    }
}
