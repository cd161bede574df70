/*
 * Collects the connection properties of a definition in the order they are added, and gives
 * callers a read-only view of them.
 */
package com.wellato.dataadapter.annotations.adapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.wellato.adapter.metadata.model.ConnectionPropertyDescriptor;

/**
 * The connection properties a codeless adapter definition declares, in declaration order.
 */
public class ConnectionPropertyContainer {

    private final List<ConnectionPropertyDescriptor> connectionProperties = new ArrayList<>();

    public void addConnectionProperty(ConnectionPropertyDescriptor descriptor) {
        // No check is made, so duplicates and nulls are kept as given.
        connectionProperties.add(descriptor);
    }

    public List<ConnectionPropertyDescriptor> getConnectionProperties() {
        // The view shows later additions but cannot be modified.
        return Collections.unmodifiableList(connectionProperties);
    }
}
