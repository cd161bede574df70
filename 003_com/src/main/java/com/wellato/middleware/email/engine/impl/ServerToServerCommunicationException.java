/*
 * Unchecked exception for server-to-server failures, carrying a message, an error code and the
 * cause. The constants pair each message with its code: GATEWAY_ERROR with 50500 and TOKEN_ERROR
 * with 50501.
 */
package com.wellato.middleware.email.engine.impl;

import com.wellato.mobilefabric.exceptions.MobileFabricRuntimeException;

public class ServerToServerCommunicationException extends MobileFabricRuntimeException {
	public static final String GATEWAY_ERROR = "Error while getting jwt token from Gateway";
	public static final String TOKEN_ERROR = "Error while retrieving token key store";
	public static final String TOKEN_ERROR_CODE = "50501";
	public static final String GATEWAY_ERROR_CODE = "50500";
	private static final long serialVersionUID = 1L;

	public ServerToServerCommunicationException(String message, String errorCode, Throwable rootException) {
		super(message, errorCode, rootException);
	}
}
