package com.solvavo.middleware.classloader;

/**
 * Tells the class loader observers (composite filter, listener and servlet manager) that the
 * middleware class loaders were rebuilt, so classes loaded from the custom jars must be loaded
 * again.
 */
public final class MiddlewareClassloaderEvent {

    private final long timestamp = System.currentTimeMillis();

    /** When the class loaders changed, in epoch milliseconds. */
    public long getTimestamp() {
        return timestamp;
    }
}
