package com.solvavo.middleware.common;

import java.io.IOException;
import java.io.OutputStream;

import javax.naming.Context;
import javax.naming.NamingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Closes streams, JDBC resources, HTTP clients and naming contexts without throwing: a failure to
 * close is only logged, so it never hides the exception of the code that used the resource.
 */
public final class Closer {

    private static final Logger LOGGER = LogManager.getLogger(Closer.class);

    private Closer() {
    }

    /**
     * Closes the resource if it is not null; any exception from close is logged and swallowed.
     */
    public static void closeQuietly(AutoCloseable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            LOGGER.warn("Error while closing {}", closeable.getClass().getName(), e);
        }
    }

    /**
     * Closes the naming context if it is not null; a NamingException is logged and swallowed.
     */
    public static void closeQuietly(Context context) {
        if (context == null) {
            return;
        }
        try {
            context.close();
        } catch (NamingException e) {
            LOGGER.warn("Error while closing the naming context", e);
        }
    }

    /**
     * Closes every given resource in the order given (for JDBC: result set, statement, then
     * connection); a failure on one does not stop the others.
     */
    public static void closeAllQuietly(AutoCloseable... closeables) {
        if (closeables == null) {
            return;
        }
        for (AutoCloseable closeable : closeables) {
            closeQuietly(closeable);
        }
    }

    /**
     * Flushes and closes an output stream, so buffered bytes are written before it is closed;
     * failures are logged and swallowed.
     */
    public static void closeOutStream(OutputStream out) {
        if (out == null) {
            return;
        }
        try {
            out.flush();
        } catch (IOException e) {
            LOGGER.warn("Error while flushing the output stream", e);
        }
        closeQuietly(out);
    }
}
