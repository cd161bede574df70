package com.solvavo.middleware.api.processor;

import java.util.Set;

/**
 * Reads and changes the headers of a request or response.
 */
public interface HeadersHandler {

    void addHeader(String headerName, String headerValue);

    String getHeader(String headerName);

    Set<String> getHeaderNames();

    /**
     * @return the removed value, or null when the header was not there
     */
    String removeHeader(String headerName);
}
