/*
 * Read-only lookup of query parameter values by name, plus the set of parameter names present.
 */
package com.solvavo.middleware.api.processor;

import java.util.Set;

public interface QueryParamsHandler {

	public String getParamter(final String paramName);
	
	public Set<String> getParameterNames();
	
}
