/*
 * Collects adapter events whose service id matches this observer's, ignoring case, and drops all
 * others. The copy-on-write list lets the adapter add events while other threads read the live
 * list from getEvents.
 */
package com.solvavo.middleware.connectors;

import com.wellato.adapter.event.DataAdapterEvent;
import com.wellato.adapter.event.DataAdapterEventObserver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConnectorObserver implements DataAdapterEventObserver {
    private final List<DataAdapterEvent> events = new CopyOnWriteArrayList<>();
    private final String serviceId;

    public ConnectorObserver(String serviceId) {
        this.serviceId = serviceId;
    }

    public List<DataAdapterEvent> getEvents() {
        return events;
    }

    public String getServiceId() {
        return serviceId;
    }

    @Override
    public void onEvent(DataAdapterEvent event) {
        if (serviceId.equalsIgnoreCase(event.getServiceID())) {
            events.add(event);
        }
    }
}
