/*
 * Wraps an HTTP servlet request so that reading its body bypasses integrity validation. The
 * overridden stream accessor logs a debug message and then returns the wrapped request's own input
 * stream, leaving the body unchanged.
 */
package com.solvavo.middleware.request;

import com.wellato.mobilefabric.temenos.Logger;

import java.io.IOException;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * This wrapper skips the integrity check and returns the original request body unchanged.
 */
public class HttpIntegrityPassThroughRequestWrapper extends HttpServletRequestWrapper {
    private static final Logger LOGGER = Logger.getLogger(HttpIntegrityPassThroughRequestWrapper.class);

    public HttpIntegrityPassThroughRequestWrapper(HttpServletRequest request) {
        super(request);
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        LOGGER.D().debugLog(Logger.T,
            "Inside getInputStream of HttpIntegrityPassThroughRequestWrapper. Ignoring integrity check.");
        // Delegates to the wrapped request, so callers read the container's stream exactly as
        // received.
        return super.getInputStream();
    }
}
