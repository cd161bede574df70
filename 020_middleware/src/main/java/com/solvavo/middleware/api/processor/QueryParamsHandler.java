package com.solvavo.middleware.api.processor;

import java.util.Set;

/**
 * Read-only view of request query parameters.
 */
public interface QueryParamsHandler {
    String getParameter(String paramName);

    Set<String> getParameterNames();
}
