/*
 * A map-backed node for service input, either empty or wrapping a given element map.
 */
package com.solvavo.middleware.mapper;

import com.wellato.mapper.model.NodeElement;

import java.util.Map;

public class ServiceInputNode extends AbstractMapNode {

    public ServiceInputNode() {
    }

    public ServiceInputNode(Map<String, NodeElement> serviceInput) {
        super(serviceInput);
    }

}
