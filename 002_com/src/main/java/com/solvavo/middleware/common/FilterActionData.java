/*
 * Immutable holder that bundles a servlet filter chain, its request and response, an optional
 * NDCBuilder and a mobile-web flag, so they can be passed around as one object. Every field is set
 * once in a constructor and exposed only through getters.
 */
package com.solvavo.middleware.common;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class FilterActionData {
    private final FilterChain chain;
    private final ServletRequest request;
    private final ServletResponse response;
    private final boolean isMobileWebAction;
    private final NDCBuilder ndcBuilder;

    /**
     * Passes a null NDCBuilder to the full constructor, so getNdcBuilder returns null for objects
     * built this way.
     */
    public FilterActionData(FilterChain chain, ServletRequest request, ServletResponse response,
            boolean isMobileWebAction) {
        this(chain, request, response, null, isMobileWebAction);
    }

    public FilterActionData(FilterChain chain, ServletRequest request, ServletResponse response,
            NDCBuilder ndcBuilder, boolean isMobileWebAction) {
        this.ndcBuilder = ndcBuilder;
        this.chain = chain;
        this.request = request;
        this.response = response;
        this.isMobileWebAction = isMobileWebAction;
    }

    public FilterChain getChain() {
        return chain;
    }

    public ServletRequest getRequest() {
        return request;
    }

    public ServletResponse getResponse() {
        return response;
    }

    public NDCBuilder getNdcBuilder() {
        return ndcBuilder;
    }

    public boolean isMobileWebAction() {
        return isMobileWebAction;
    }
}
