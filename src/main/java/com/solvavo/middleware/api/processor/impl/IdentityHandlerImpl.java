package com.solvavo.middleware.api.processor.impl;

import com.solvavo.middleware.api.processor.IdentityHandler;
import com.wellato.api.common.IToken;
import com.wellato.api.gateway.Gateway;
import com.wellato.api.gateway.GatewayException;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Identity of the caller read from the gateway of the request (the checked auth token).
 */
public class IdentityHandlerImpl implements IdentityHandler {

    private static final Logger LOGGER = LogManager.getLogger(IdentityHandlerImpl.class);
    private static final String CLAIM_PROVIDERS = "_prov";

    private final Gateway gateway;

    public IdentityHandlerImpl(Gateway gateway) {
        this.gateway = gateway;
    }

    @Override
    public String getUserId() {
        return gateway != null ? gateway.getUserId() : null;
    }

    /**
     * The identity provider (account) the caller signed in with: the only provider in the
     * token's provider claim. Null when there is no gateway or the token names none or several.
     */
    @Override
    public String getAccountId() {
        if (gateway == null) {
            return null;
        }
        IToken token = gateway.getClaimsToken();
        Object providers = token != null ? token.getClaim(CLAIM_PROVIDERS) : null;
        if (providers instanceof Map && ((Map<?, ?>) providers).size() == 1) {
            return String.valueOf(((Map<?, ?>) providers).keySet().iterator().next());
        }
        return null;
    }

    /**
     * A failing permission check counts as no permission.
     */
    @Override
    public boolean hasPermission(String resourcePath, String httpMethod) {
        if (gateway == null) {
            return false;
        }
        try {
            return gateway.hasPermission(resourcePath, httpMethod);
        } catch (GatewayException e) {
            LOGGER.warn("Permission check failed for resource {} and method {}", resourcePath, httpMethod, e);
            return false;
        }
    }
}
