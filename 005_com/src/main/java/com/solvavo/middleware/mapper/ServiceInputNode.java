/*
 * Map-backed Node for service input: each key holds one node element, and get, set and remove act
 * on the map directly.
 */
package com.solvavo.middleware.mapper;

import com.wellato.mapper.model.Node;
import com.wellato.mapper.model.NodeElement;

import java.util.HashMap;
import java.util.Map;

public class ServiceInputNode implements Node {

	private Map<String, NodeElement> serviceInput;

	public ServiceInputNode() {
		serviceInput = new HashMap<String, NodeElement>();
	}

	/**
	 * The given map is kept, not copied, so writes through this node are visible to anyone else
	 * holding that map.
	 */
	public ServiceInputNode(Map<String, NodeElement> serviceInput) {
		this.serviceInput = serviceInput;
	}

	@Override
	public NodeElement getValue(String node) {
		// A key that is absent reads as null.
		return serviceInput.get(node);
	}

	@Override
	public void setValue(String key, NodeElement value) {
		serviceInput.put(key, value);
	}

	@Override
	public void remove(String key) {
		serviceInput.remove(key);
	}

}
