/*
 * Map-backed Node for service output, keyed by name: a key that is absent reads as null, and
 * remove drops the entry.
 */
package com.solvavo.middleware.mapper;

import com.wellato.mapper.model.Node;
import com.wellato.mapper.model.NodeElement;

import java.util.HashMap;
import java.util.Map;

public class ServiceOutputNode implements Node {

	private Map<String, NodeElement> serviceOutPut;

	public ServiceOutputNode() {
		serviceOutPut = new HashMap<String, NodeElement>();
	}

	/**
	 * The map is kept by reference, not copied, so changes made through this node show up in the
	 * caller's map.
	 */
	public ServiceOutputNode(Map<String, NodeElement> serviceOutPut) {
		this.serviceOutPut = serviceOutPut;
	}

	@Override
	public NodeElement getValue(String key) {
		return serviceOutPut.get(key);
	}

	@Override
	public void setValue(String key, NodeElement value) {
		// Setting an existing key replaces its element.
		serviceOutPut.put(key, value);
	}

	@Override
	public void remove(String key) {
		serviceOutPut.remove(key);
	}

}
