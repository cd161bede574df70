/*
 * Entry point for identity data: each key is taken as an identity provider name and yields an
 * IdentityProviderNode bound to the same gateway, with no gateway call made at this point.
 */
package com.solvavo.middleware.mapper;

import com.wellato.api.gateway.Gateway;
import com.wellato.mapper.exception.MapperRuntimeException;
import com.wellato.mapper.model.AbstractNode;
import com.wellato.mapper.model.NodeElement;

import java.util.Set;

public class IdentityNode extends AbstractNode {

    private final Gateway gateway;

    public IdentityNode(Gateway gateway){

        this.gateway = gateway;

    }

    @Override
    public NodeElement getValue(String key) {
        return new IdentityProviderNode(gateway, key);

    }

    @Override
    public void setValue(String key, NodeElement value) {
        // Writes throw, which makes the node read-only.
        throw new MapperRuntimeException("Cannot set value to an identity node");
    }

    public Set<String> getKeys() {
        return null;
    }

    @Override
    public void remove(String key) {

    }

}
