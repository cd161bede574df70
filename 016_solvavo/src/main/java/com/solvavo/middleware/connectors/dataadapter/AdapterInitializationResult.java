/*
 * Records the outcome of an adapter initialization: a stored exception means failure, markSuccess
 * clears it, and so the latest mark decides the result.
 */
package com.solvavo.middleware.connectors.dataadapter;

public class AdapterInitializationResult<T extends Exception> {

    private T exception;

    public void markSuccess() {
        this.exception = null;
    }

    public void markFailure(T daException) {
        this.exception = daException;
    }

    public boolean hasFailed() {
        return exception != null;
    }

    public T getException() {
        return exception;
    }

    @Override
    public String toString() {
        return "[init Failed=" + hasFailed() + ", exception=" + exception + "]";
    }
}
