package com.solvavo.middleware.xml;

/**
 * Thrown when a selected XPath expression cannot be evaluated.
 */
public class XPathEvalException extends Exception {

	private static final long serialVersionUID = 1L;

	public XPathEvalException(String message) {
		super(message);
	}

	public XPathEvalException(String message, Throwable cause) {
		super(message, cause);
	}
}
