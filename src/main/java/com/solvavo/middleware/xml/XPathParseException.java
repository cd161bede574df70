package com.solvavo.middleware.xml;

/**
 * Thrown when an XPath expression cannot be compiled.
 */
public class XPathParseException extends Exception {

	private static final long serialVersionUID = 1L;

	public XPathParseException(String message) {
		super(message);
	}

	public XPathParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
