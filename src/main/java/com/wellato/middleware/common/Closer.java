package com.wellato.middleware.common;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Closes resources without throwing.
 */
public final class Closer {

    private static final Logger LOGGER = LogManager.getLogger(Closer.class);

    private Closer() {
    }

    /**
     * Closes the resource if it is not null; a failure is logged at debug level.
     */
    public static void closeQuietly(AutoCloseable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            LOGGER.debug("Failed to close {}", closeable.getClass().getName(), e);
        }
    }

    /**
     * Closes each resource in the given order (for JDBC: result set, statement, then connection).
     */
    public static void closeAllQuietly(AutoCloseable... closeables) {
        if (closeables == null) {
            return;
        }
        for (AutoCloseable closeable : closeables) {
            closeQuietly(closeable);
        }
    }
}
