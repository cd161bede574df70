/*
 * Backs the query parameter view with the map passed to the constructor and reads and writes that
 * map directly. Parameters added here therefore appear in that map for every other holder of it,
 * and names match by the map's own equality.
 */
package com.solvavo.middleware.api.processor.impl;

import com.solvavo.middleware.api.processor.QueryParamsHandler;

import java.util.Map;
import java.util.Set;

public class QueryParamsHandlerImpl implements QueryParamsHandler {
    
    private final Map<String, String> queryParamMap;
    
    public QueryParamsHandlerImpl(Map<String, String> queryParamMap) {
        this.queryParamMap = queryParamMap;
    }
    
    @Override
    public String getParameter(String queryParamName) {
        return queryParamMap.get(queryParamName);
    }
    
    @Override
    public Set<String> getParameterNames() {
        // The returned set is backed by the map, per the Map contract, so it is not a snapshot.
        return queryParamMap.keySet();
    }
    
    @Override
    public void addParameter(String queryParamName, String queryParamValue) {
        queryParamMap.put(queryParamName, queryParamValue);
    }
    
}
