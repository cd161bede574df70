package com.solvavo.middleware.api.processor;

import java.util.Set;

/**
 * View of request query parameters; the chain may add parameters before the service runs.
 */
public interface QueryParamsHandler {
    String getParameter(String paramName);

    Set<String> getParameterNames();

    /**
     * Sets a query parameter, replacing any value already held under that name.
     */
    void addParameter(String paramName, String paramValue);
}
