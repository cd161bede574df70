package com.solvavo.middleware.api.processor.impl;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class Headers {
    
    private final Map<String, String> customHeaders;
    
    public Headers() {
        // Case-insensitive ordering means "Content-Type" and "content-type" are the same key;
        // adding one replaces the other.
        customHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    }
    
    /**
     * Works on the given map itself, not a copy, so headers added or removed here show in the
     * caller's map; lookups follow that map's own key matching.
     */
    public Headers(Map<String, String> headers) {
        customHeaders = headers;
    }
    
    public void addHeader(String headerName, String headerValue) {
        customHeaders.put(headerName, headerValue);
    }
    
    public String getHeader(String headerName) {
        return customHeaders.get(headerName);
    }
    
    /**
     * The returned key set is the live view of the map, sorted without regard to case.
     */
    public Set<String> getHeaderKeys() {
        return customHeaders.keySet();
    }
    
    /**
     * Removes a header (both key and value) if the specified key is found. It returns
     * the value of the header.
     * 
     * @param headerName
     * @return String, the value of the headerName if exists and removed, else null
     */
    public String remove(String headerName) {
        return customHeaders.remove(headerName);
    }
}
