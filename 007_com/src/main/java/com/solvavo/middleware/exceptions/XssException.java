/*
 * ServletException that logs itself on creation: every constructor writes a debug line, and those
 * taking a message also log it at error level, with the root cause's stack trace when one is
 * given.
 */
package com.solvavo.middleware.exceptions;

import javax.servlet.ServletException;

import org.apache.log4j.Logger;

public class XssException extends ServletException {

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = Logger.getLogger(XssException.class);

	public XssException() {
		LOGGER.debug("Default Xss exception created.");
	}

	public XssException(final String errorMessage) {
		super(errorMessage);
		LOGGER.debug("Xss exception created with error message.");
		LOGGER.error(errorMessage);
	}

	public XssException(final String errorMessage, final Throwable rootCause) {
		super(errorMessage, rootCause);
		LOGGER.debug("Xss exception created with error message and root cause.");
		LOGGER.error(errorMessage, rootCause);
	}
}
