/*
 * Read-only view of one schema violation: message, exception text and line.
 */
package com.solvavo.middleware.registry.vo.util;

public interface ValidationError {

	public String getMessage();

	public String getException();

	public int getLineNumber();

}
