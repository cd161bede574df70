/*
 * Declares a minimal key-value attribute store for request-scoped data.
 */
package com.solvavo.middleware.controller;

public interface RequestContext {

	public Object getAttribute(String attribute);
	
	public void setAttribute(String key, Object value);
	
}
