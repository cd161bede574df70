package com.wellato.mobilefabric.throttle;

/**
 * Thrown by {@link Throttle#check(Object)} when a request goes over the limit of its identifier.
 */
public class ThrottleException extends Exception {

    private static final long serialVersionUID = 1L;

    public ThrottleException(final String message) {
        super(message);
    }
}
