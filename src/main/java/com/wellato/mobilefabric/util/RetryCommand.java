package com.wellato.mobilefabric.util;

import com.wellato.mobilefabric.temenos.Logger;

/**
 * A piece of work that is tried again after a failure: {@link #perform()} runs up to the given number of
 * tries, with a pause between two tries; when every try failed, {@link #handleAllRetryFailed(Exception)}
 * gives the result.
 *
 * @param <T> result of the work
 */
public abstract class RetryCommand<T> {

    private static final Logger LOGGER = Logger.getLogger(RetryCommand.class);

    private final String name;
    private final int maxNumberOfTries;
    private final long sleepBetweenTriesInMillis;

    /**
     * @param name name of the work, for the log
     * @param maxNumberOfTries how many times the work is tried (at least once)
     * @param sleepBetweenTriesInMillis pause between two tries, in milliseconds
     */
    protected RetryCommand(final String name, final int maxNumberOfTries, final long sleepBetweenTriesInMillis) {
        this.name = name;
        this.maxNumberOfTries = Math.max(1, maxNumberOfTries);
        this.sleepBetweenTriesInMillis = Math.max(0L, sleepBetweenTriesInMillis);
    }

    /** The work. */
    protected abstract T perform() throws Exception;

    /** The result when every try failed; {@code lastException} is the failure of the last try. */
    protected abstract T handleAllRetryFailed(Exception lastException);

    public int getMaxNumberOfTries() {
        return maxNumberOfTries;
    }

    /** Runs the work until a try succeeds or the tries are used up. */
    public T performWithRetry() {
        Exception lastException = null;
        for (int tryNumber = 1; tryNumber <= maxNumberOfTries; tryNumber++) {
            try {
                return perform();
            } catch (Exception e) {
                lastException = e;
                LOGGER.W().warnLog(Logger.T, "{} failed on try {} of {}", name, tryNumber, maxNumberOfTries, e);
            }
            if (tryNumber < maxNumberOfTries && sleepBetweenTriesInMillis > 0) {
                try {
                    Thread.sleep(sleepBetweenTriesInMillis);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        return handleAllRetryFailed(lastException);
    }
}
