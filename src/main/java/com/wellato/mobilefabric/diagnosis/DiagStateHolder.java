package com.wellato.mobilefabric.diagnosis;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * State a diagnosis feature keeps between its setup, its runs and its clean-up (open connections, clients,
 * ...). The engine keeps one holder per module and feature.
 */
public class DiagStateHolder {

    private final Map<String, Object> state = new ConcurrentHashMap<>();

    /** The state, by name; changes go straight into the holder. */
    public Map<String, Object> getState() {
        return state;
    }
}
