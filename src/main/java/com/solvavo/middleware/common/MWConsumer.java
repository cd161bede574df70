package com.solvavo.middleware.common;

/**
 * A callback that takes a value and returns a result and may fail with a checked exception, e.g.
 * a loader fed with each ResultSet of a DAO query that returns the latest timestamp it saw.
 *
 * @param <T> the input
 * @param <R> the result
 */
@FunctionalInterface
public interface MWConsumer<T, R> {

    R accept(T t) throws Exception;
}
