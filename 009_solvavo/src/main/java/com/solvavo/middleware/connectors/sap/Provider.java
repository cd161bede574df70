/*
 * Supplies SAP JCo with connection properties for each destination name, held in one static
 * synchronized map shared by all callers; addDestination fills the map, and
 * getDestinationProperties, reached through the instance from getInstance, returns copies of its
 * entries.
 */
package com.solvavo.middleware.connectors.sap;

import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class Provider implements DestinationDataProvider {

	private Provider() {
	}

	private final static Map<String, Properties> _properties = Collections.synchronizedMap(new HashMap<String, Properties>());
	private static DestinationDataProvider provider = null;
	
	private DestinationDataEventListener eventListener;
	
	/**
	 * An existing name returns true and keeps its first properties; otherwise the entry is stored
	 * and the result reports whether put displaced a value.
	 */
	public static boolean addDestination(String name, Properties properties) {
		if (_properties.containsKey(name)) {
			return true;
		}

		Properties addedProp = _properties.put(name, properties);
		return (addedProp != null);
	}

	/**
	 * Returns a clone, so callers cannot change the stored entry; unknown names give null.
	 */
	public Properties getDestinationProperties(String name) {
		return _properties.get(name) != null ? (Properties) _properties.get(
				name).clone() : null;
	}

	/**
	 * Creates the instance on first call and returns that same object afterwards.
	 */
	public static DestinationDataProvider getInstance() {
		if (provider == null) {
			provider = new Provider();
		}
		return provider;
	}

	public void setDestinationDataEventListener(
			DestinationDataEventListener listener) {
		this.eventListener = listener;
	}

	/**
	 * No change events are reported.
	 */
	public boolean supportsEvents() {
		return false;
	}
}
