/*
 * Request-scoped map with Object keys, where getAttribute and setAttribute read and write entries
 * under String keys in that same map.
 */
package com.solvavo.middleware.controller.impl;

import com.solvavo.middleware.controller.RequestContext;

import java.util.HashMap;

public class RequestContextImpl extends HashMap<Object, Object> implements
		RequestContext {

	private static final long serialVersionUID = 1L;

	@Override
	public Object getAttribute(String name) {
		return this.get(name);
	}

	@Override
	public void setAttribute(String name, Object value) {
		this.put(name, value);
	}
}
