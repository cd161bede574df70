/*
 * Constant strings for requests and responses: the lower-case keys request and response, and the
 * capitalised event names together with their payload and body keys. A private constructor keeps
 * the class from being instantiated.
 */
package com.solvavo.middleware.constants;

public final class RequestAndResponseConstants
{

	/**
	 * Request Constants
	 */
	public static final String REQUEST_CONSTANT = "request";

	public static final String REQUEST_EVENT_NAME = "Request";

	public static final String REQUEST_EVENT_PAYLOAD = "Payload";

	/**
	 * Response Constants
	 */
	public static final String RESPONSE_CONSTANT = "response";

	public static final String RESPONSE_EVENT_NAME = "Response";

	public static final String RESPONSE_EVENT_BODY = "ResponseBody";


	private RequestAndResponseConstants()
	{}
}
