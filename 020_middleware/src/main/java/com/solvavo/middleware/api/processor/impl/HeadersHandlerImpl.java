/*
 * Adapts a Headers object to the HeadersHandler interface by passing each call straight through.
 * Changes made here are seen by every holder of the same Headers instance. Names match
 * case-insensitively when that Headers was built with its no-argument constructor.
 */
package com.solvavo.middleware.api.processor.impl;

import com.solvavo.middleware.api.processor.HeadersHandler;

import java.util.Set;

import org.apache.log4j.Logger;

public class HeadersHandlerImpl implements HeadersHandler {
    
    private static final Logger LOGGER = Logger.getLogger(HeadersHandlerImpl.class);
    private final Headers requestHeaders;
    
    public HeadersHandlerImpl(Headers requestHeaders) {
        this.requestHeaders = requestHeaders;
    }
    
    @Override
    public void addHeader(String headerName, String headerValue) {
        LOGGER.debug(String.format("Adding a custom header with name [%s] and value [%s]", headerName, headerValue));
        requestHeaders.addHeader(headerName, headerValue);
    }
    
    @Override
    public String getHeader(String headerName) {
        return requestHeaders.getHeader(headerName);
    }
    
    @Override
    public Set<String> getHeaderNames() {
        // Follows the Map contract for keySet, so the set is backed by the headers map and
        // reflects later additions and removals.
        return requestHeaders.getHeaderKeys();
    }
    
    @Override
    public String removeHeader(String headerName) {
        return requestHeaders.remove(headerName);
    }
}
