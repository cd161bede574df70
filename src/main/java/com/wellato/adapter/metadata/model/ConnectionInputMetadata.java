package com.wellato.adapter.metadata.model;

import java.util.ArrayList;
import java.util.List;

/**
 * All connection inputs (or all login inputs) of an adapter.
 */
public class ConnectionInputMetadata {

    private final List<ConnectionInput> connectionInputList = new ArrayList<>();

    public ConnectionInputMetadata() {
    }

    public ConnectionInputMetadata(List<? extends ConnectionInput> inputs) {
        if (inputs != null) {
            connectionInputList.addAll(inputs);
        }
    }

    public void addConnectionInput(ConnectionInput input) {
        connectionInputList.add(input);
    }

    /** The top level entries (live list). */
    public List<ConnectionInput> getConnectionInputList() {
        return connectionInputList;
    }

    public boolean isEmpty() {
        return connectionInputList.isEmpty();
    }
}
