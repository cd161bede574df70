/*
 * Mutable holder tying a service's event observers and events to its ID, parent service ID and
 * operation status. The lists are stored by reference, so changes made through them are seen by
 * anyone else holding the same lists.
 */
package com.solvavo.middleware.connectors;

import com.wellato.adapter.event.DataAdapterEvent;
import com.wellato.adapter.event.DataAdapterEventObserver;

import java.util.List;

public class ServiceEventsMetadata {
	private List<DataAdapterEventObserver> observers;
	private List<DataAdapterEvent> events;
	private String serviceID;
	private String parentServiceID;
	private String opStatus;

	/**
	 * The opStatus argument comes before parentServiceID, unlike the field order; both are
	 * Strings, so swapping them at a call site still compiles.
	 */
	public ServiceEventsMetadata(List<DataAdapterEventObserver> observers, List<DataAdapterEvent> events,
			String serviceID, String opStatus, String parentServiceID) {
		this.observers = observers;
		this.events = events;
		this.serviceID = serviceID;
		this.opStatus = opStatus;
		this.parentServiceID = parentServiceID;
	}

	public List<DataAdapterEventObserver> getObservers() {
		return observers;
	}

	public void setObservers(List<DataAdapterEventObserver> observers) {
		this.observers = observers;
	}

	public List<DataAdapterEvent> getEvents() {
		return events;
	}

	public void setEvents(List<DataAdapterEvent> events) {
		this.events = events;
	}

	public String getServiceID() {
		return serviceID;
	}

	public void setServiceID(String serviceID) {
		this.serviceID = serviceID;
	}

	public String getOpStatus() {
		return opStatus;
	}

	public void setOpStatus(String opStatus) {
		this.opStatus = opStatus;
	}

	public String getParentServiceID() {
		return parentServiceID;
	}

	public void setParentServiceID(String parentServiceID) {
		this.parentServiceID = parentServiceID;
	}
}
