/*
 * Request context that stores attributes as entries of a plain HashMap, read and written by string
 * key.
 */
package com.solvavo.middleware.controller.impl;

import com.solvavo.middleware.controller.RequestContext;

import java.util.HashMap;

public class RequestContextImpl extends HashMap implements RequestContext{
	@Override
	public Object getAttribute(String key) {
		return this.get(key);
	}
	
	@Override
	public void setAttribute(String key,Object value) {
		this.put(key, value);
	}
}
