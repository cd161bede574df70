package com.wellato.middleware.tmsc;

import com.wellato.middleware.tmsc.middleware.context.MiddlewareEnvironmentContext;

import java.util.List;

/**
 * What the metering client asks the server: the context of the current request, and every
 * metering service known.
 */
public interface MiddlewareEnvInterface {

    /**
     * @return the context of the current thread, or null
     */
    MiddlewareEnvironmentContext getCurrentContext();

    List<MiddlewareEnvironmentContext> getAllMeteringServices();
}
