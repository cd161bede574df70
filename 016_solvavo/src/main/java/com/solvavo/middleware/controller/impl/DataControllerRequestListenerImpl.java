/*
 * Holds one session-attribute callback taking a name and a value; DataControllerRequestImpl passes
 * it to each SessionImpl it creates.
 */
package com.solvavo.middleware.controller.impl;

import com.solvavo.middleware.controller.DataControllerRequestListener;

import java.util.function.BiConsumer;

public class DataControllerRequestListenerImpl implements DataControllerRequestListener {
	
	private final BiConsumer<String, Object> sessionAttributeListener;
	
	public DataControllerRequestListenerImpl(BiConsumer<String, Object> sessionAttributeListener)
	{
		this.sessionAttributeListener = sessionAttributeListener;
	}
	
	@Override
	public BiConsumer<String, Object> getSessionAttributeListener() {
		return this.sessionAttributeListener;
	}

}
