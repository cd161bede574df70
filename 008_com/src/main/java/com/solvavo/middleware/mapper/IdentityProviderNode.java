/*
 * Resolves one identity provider's data through the gateway. Key "profile" loads user attributes
 * and "security" loads security attributes, each returned as a MapNode over the gateway's map.
 * Writes throw and removal does nothing.
 */
package com.solvavo.middleware.mapper;

import com.wellato.api.gateway.Gateway;
import com.wellato.api.gateway.GatewayException;
import com.wellato.mapper.exception.MapperRuntimeException;
import com.wellato.mapper.model.AbstractNode;
import com.wellato.mapper.model.NodeElement;

import java.util.Map;
import java.util.Set;

public class IdentityProviderNode extends AbstractNode {

    private final Gateway gateway;
    private final String providerName;

    public IdentityProviderNode(Gateway gateway, String providerName){

        this.gateway = gateway;
        this.providerName = providerName;
    }

    @Override
    public NodeElement getValue(String key) {

        Map<String, Object> identityTokens =null;

        // Both key checks are case-insensitive and independent of each other; any other key leaves
        // the map null and still returns a MapNode built on it.
        try {
            if ("profile".equalsIgnoreCase(key)) {

                identityTokens = gateway.getUserAttributes(providerName);
            }
            if ("security".equalsIgnoreCase(key)) {
                identityTokens = gateway.getSecurityAttributes(providerName, false);

            }
        }catch (GatewayException e){
            // GatewayException is rethrown as the mapper's runtime exception, with the provider
            // name in the message and the original kept as the cause.
            throw new MapperRuntimeException("Unable to load gateway params from backend for provider name :" + providerName, e);
        }
        return new MapNode(identityTokens);
    }

    @Override
    public void setValue(String key, NodeElement value) {
        throw new MapperRuntimeException("Cannot set value to an identity provider node");

    }

    public Set<String> getKeys() {
        return null;
    }

    @Override
    public void remove(String key) {

    }
}
