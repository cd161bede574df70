package com.solvavo.middleware.api.processor;

/**
 * Reads and writes attributes of the user session.
 */
public interface SessionHandler {

    void setAttribute(String key, Object value);

    Object getAttribute(String key);
}
