package com.wellato.mobilefabric.throttle;

/**
 * Limits the requests of each identifier (tenant, client address, operation, ...).
 *
 * @param <T> the identifier type
 */
public interface Throttle<T> {

    /**
     * Counts one request of the identifier.
     *
     * @throws ThrottleException when the identifier went over its limit
     */
    void check(T identifier) throws ThrottleException;
}
