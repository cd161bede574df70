package com.wellato.middleware.common;

/**
 * Closes resources without throwing; the same as {@link com.solvavo.middleware.common.Closer}.
 */
public final class Closer {

    private Closer() {
    }

    public static void closeQuietly(AutoCloseable closeable) {
        com.solvavo.middleware.common.Closer.closeQuietly(closeable);
    }

    /**
     * Closes each resource in the given order (for JDBC: result set, statement, then connection).
     */
    public static void closeAllQuietly(AutoCloseable... closeables) {
        com.solvavo.middleware.common.Closer.closeAllQuietly(closeables);
    }
}
