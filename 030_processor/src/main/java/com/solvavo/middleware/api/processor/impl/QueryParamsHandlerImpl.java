/*
 * Answers every lookup directly from the map passed to the constructor, keeping that map itself
 * rather than a copy.
 */
package com.solvavo.middleware.api.processor.impl;

import com.solvavo.middleware.api.processor.QueryParamsHandler;

import java.util.Map;
import java.util.Set;

public class QueryParamsHandlerImpl implements QueryParamsHandler {

	private final Map<String, String> queryParamMap;

	public QueryParamsHandlerImpl(Map<String, String> queryParamMap) {
		super();
		this.queryParamMap = queryParamMap;
	}

	/**
	 * Gives null when the name is not a key in the map.
	 */
	public String getParamter(String name) {
		return queryParamMap.get(name);
	}

	public Set<String> getParameterNames() {
		// The key set is a view backed by the same map, so later changes to the map show through
		// here.
		return queryParamMap.keySet();
	}

}
