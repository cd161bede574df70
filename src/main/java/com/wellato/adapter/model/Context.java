package com.wellato.adapter.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import com.wellato.adapter.criteria.BatchContext;

/**
 * State of one data adapter call, handed from the caller through the adapter to the callback. It is
 * a plain key/value store; a few keys have a fixed meaning: "handler" (the callback of the call),
 * "parentContext" (the context of the calling level) and "latch" (released when a synchronous caller
 * may go on). Besides those it carries the session tokens (headers) to pass to the backend and the
 * batch (paging) state of a read.
 */
public class Context {

    public static final String HANDLER = "handler";
    public static final String PARENT_CONTEXT = "parentContext";
    public static final String LATCH = "latch";

    // HashMap: callers store null values (e.g. a missing connection info key)
    private final Map<String, Object> attributes = Collections.synchronizedMap(new HashMap<String, Object>());
    private final Map<String, Object> sessionTokens = new ConcurrentHashMap<>();
    private volatile BatchContext batchContext;

    public Object get(String key) {
        return attributes.get(key);
    }

    public Object put(String key, Object value) {
        return attributes.put(key, value);
    }

    public Object remove(String key) {
        return attributes.remove(key);
    }

    public boolean containsKey(String key) {
        return attributes.containsKey(key);
    }

    /** The callback stored under "handler", or null. */
    public Object getHandler() {
        return attributes.get(HANDLER);
    }

    /** The context stored under "parentContext", or null. */
    public Context getParentContext() {
        return (Context) attributes.get(PARENT_CONTEXT);
    }

    /** The latch stored under "latch", or null. */
    public CountDownLatch getLatch() {
        return (CountDownLatch) attributes.get(LATCH);
    }

    /** Adds a session token (a header name and value) to send with the backend call; a null value removes it. */
    public void putSessionToken(String name, Object value) {
        if (name == null) {
            return;
        }
        if (value == null) {
            sessionTokens.remove(name);
        } else {
            sessionTokens.put(name, value);
        }
    }

    /** A copy of all session tokens, name to value. */
    public Map<String, Object> getAllSessionTokens() {
        return new LinkedHashMap<>(sessionTokens);
    }

    public BatchContext getBatchContext() {
        return batchContext;
    }

    public void setBatchContext(BatchContext batchContext) {
        this.batchContext = batchContext;
    }

    @Override
    public String toString() {
        synchronized (attributes) {
            return "Context" + attributes.keySet();
        }
    }
}
