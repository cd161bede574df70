/*
 * Unchecked exception thrown by JsonPath.read when it rejects a path before evaluating it.
 */
package com.solvavo.middleware.connectors.json;

public class InvalidPathException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public InvalidPathException(String message) {
        super(message);
    }
}
