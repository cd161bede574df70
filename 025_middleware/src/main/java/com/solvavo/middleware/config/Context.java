/*
 * Holds a shared key-to-value map for one run of a chain of commands. The typed getters read the
 * fixed keys "parentContext", "handler" and "latch", which callers must first store with put.
 */
package com.solvavo.middleware.config;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Context class for executing chain of commands.
 */
public class Context {

    private final Map<String, Object> contextData = new HashMap<>();

    /**
     * The cast is unchecked, so a wrong type fails only where the caller uses the result; a
     * missing key returns null.
     */
    public <T> T get(String key) {
        return (T) contextData.get(key);
    }

    public Context getParentContext() {
        return get("parentContext");
    }

    public <T> T getHandler() {
        return get("handler");
    }

    public CountDownLatch getLatch() {
        return get("latch");
    }

    public void put(String key, Object value) {
        contextData.put(key, value);
    }

}
