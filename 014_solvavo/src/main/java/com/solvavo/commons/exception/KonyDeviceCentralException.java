package com.solvavo.commons.exception;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Class KonyDeviceCentralException.
 */
public class KonyDeviceCentralException extends Exception {

	private static final long serialVersionUID = 1L;
	
	/** Kony Device Central Logger */
	private static final Logger LOGGER = LogManager.getLogger(KonyDeviceCentralException.class);

	/**
	 * Instantiates a new kony device central exception.
	 *
	 * @param msg the msg
	 */
	public KonyDeviceCentralException(String msg) {
		// Every instance logs at error level on construction, so creating one is enough to produce
		// a log entry.
		super(msg);
		LOGGER.error(msg);
	}

	/**
	 * Instantiates a new kony device central exception.
	 *
	 * @param exception the Throwable
	 */
	public KonyDeviceCentralException(Throwable exception) {
		super(exception);
		// Uses the cause's toString as the log message because this constructor takes no message.
		LOGGER.error(exception.toString(), exception);
	}

	/**
	 * Instantiates a new kony device central exception.
	 *
	 * @param message the msg
	 * @param cause the cause
	 */
	public KonyDeviceCentralException(String message, Throwable cause) {
		super(message, cause);
		LOGGER.error(message, cause);
	}
}
