/*
 * Collects, in a thread-safe list, the data adapter events whose service id matches the configured
 * id ignoring case; events without a service id are ignored.
 */
package com.solvavo.middleware.connectors;

import com.wellato.adapter.event.DataAdapterEvent;
import com.wellato.adapter.event.DataAdapterEventObserver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This observer implementation listens and stores the matching events published for observer interested event types
 *
 */
public class ConnectorObserver implements DataAdapterEventObserver {
	private List<DataAdapterEvent> events = new CopyOnWriteArrayList<>();
	private String serviceID;

	public List<DataAdapterEvent> getEvents() {
		return events;
	}

	public void setEvents(List<DataAdapterEvent> events) {
		this.events = events;
	}

	public String getServiceID() {
		return serviceID;
	}

	public void setServiceID(String requestID) {
		this.serviceID = requestID;
	}

	@Override
	public void onEvent(DataAdapterEvent event) {
		String servcID = event.getServiceID();
		if (servcID != null && serviceID.equalsIgnoreCase(servcID)) {
			events.add(event);
		}
	}
}
