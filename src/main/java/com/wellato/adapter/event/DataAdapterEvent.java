package com.wellato.adapter.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An event of a service call: its type, the id of the service (observer id) it belongs to, the time
 * it was created and its details by name.
 */
public class DataAdapterEvent {

    private final DataAdapterEventType eventType;
    private final String serviceID;
    private final long timestamp;
    private final Map<String, EventDetail> eventDetails = new LinkedHashMap<>();

    public DataAdapterEvent(DataAdapterEventType eventType) {
        this(eventType, null);
    }

    public DataAdapterEvent(DataAdapterEventType eventType, String serviceID) {
        this.eventType = eventType;
        this.serviceID = serviceID;
        this.timestamp = System.currentTimeMillis();
    }

    public DataAdapterEventType getEventType() {
        return eventType;
    }

    public String getEventName() {
        return eventType == null ? null : eventType.getId();
    }

    public String getServiceID() {
        return serviceID;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /** Adds (or replaces) the detail with the given name. */
    public void addEventDetails(String name, EventDetail detail) {
        synchronized (eventDetails) {
            eventDetails.put(name, detail);
        }
    }

    /** The details in the order they were added (read only). */
    public Map<String, EventDetail> getEventDetails() {
        synchronized (eventDetails) {
            return Collections.unmodifiableMap(new LinkedHashMap<>(eventDetails));
        }
    }

    @Override
    public String toString() {
        return "DataAdapterEvent[" + getEventName() + ", service=" + serviceID + ", details=" + eventDetails.keySet() + "]";
    }
}
