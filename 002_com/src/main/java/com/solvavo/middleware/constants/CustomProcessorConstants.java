/*
 * Constant keys REQUEST_PAYLOAD, REQUEST_MANAGER and RESPONSE_MANAGER, each equal to its own field
 * name; the class cannot be instantiated.
 */
package com.solvavo.middleware.constants;

public final class CustomProcessorConstants
{

	/**
	 * Request
	 */
	public static final String REQUEST_PAYLOAD = "REQUEST_PAYLOAD";

	/**
	 * OBJECT NAMES
	 */
	public static final String REQUEST_MANAGER = "REQUEST_MANAGER";

	public static final String RESPONSE_MANAGER = "RESPONSE_MANAGER";

	private CustomProcessorConstants()
	{}
}
