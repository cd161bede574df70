package com.solvavo.middleware.exceptions;

/**
 * The Class MiddlewareDbException is the customised DB exception that is to be thrown when any error or exception takes
 * place during a database operation.
 *
 * @see MiddlewareException
 */
public class MiddlewareDbException extends MiddlewareException {

	/** serial version id for the exception class, aids with serialisation */
	private static final long serialVersionUID = 1L;

	/**
	 * Instantiates a new middleware DB exception with the given parameters.
	 *
	 * @param cause
	 *            the cause
	 * @param error
	 *            the error
	 * @param params
	 *            the params
	 */
	public MiddlewareDbException(Throwable cause, Opstatus error, Object... params) {
		// Cause and opstatus go up unchanged, so callers match this exception by type while the
		// error code and parameters stay the ones given.
		super(cause, error, params);
	}

}
