/*
 * String keys naming the request processor and response processor entries of a configuration; the
 * private constructor prevents instances.
 */
package com.solvavo.middleware.constants;

public final class ConfigParamConstants
{

	/**
	 * Request Processor
	 */
	public static final String REQUEST_PROCESSOR_NAME = "requestprocessorname";

	/**
	 * Response Processor
	 */
	public static final String RESPONSE_PROCESSOR_NAME = "responseprocessorname";

	private ConfigParamConstants()
	{}
}
