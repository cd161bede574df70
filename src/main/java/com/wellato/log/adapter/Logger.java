package com.wellato.log.adapter;

/**
 * Logger of the logging adapter: a logging back end the platform writes through.
 */
public interface Logger {

    /** Logs an error message with its cause. */
    void error(String message, Throwable throwable);
}
