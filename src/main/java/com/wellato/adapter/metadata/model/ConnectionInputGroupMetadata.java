package com.wellato.adapter.metadata.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of connection inputs (properties or further groups).
 */
public class ConnectionInputGroupMetadata implements ConnectionInput {

    private final String name;
    private final List<ConnectionInput> connectionInputList = new ArrayList<>();

    public ConnectionInputGroupMetadata(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void addConnectionInput(ConnectionInput input) {
        connectionInputList.add(input);
    }

    /** The entries of the group (live list). */
    public List<ConnectionInput> getConnectionInputList() {
        return connectionInputList;
    }
}
