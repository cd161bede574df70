package com.solvavo.middleware.api;

import com.solvavo.middleware.exceptions.MiddlewareException;

import javax.servlet.http.HttpServletRequest;

/**
 * Interface used by fabric to create an instance of {@link ServicesManager} which help the backend developers to access fabric services.
 */

public interface MWSupplier {
    /** Name of the bean. */
    String NAME = "FABRIC_SERVICES_MANAGER_SUPPLIER";
    /**
     * Fabric implementation of this interface should return an instance of {@link ServicesManager}.
     * @return Instance of {@link ServicesManager} that will be used in a request and destroyed after that.
     * @throws MiddlewareException
     */
    ServicesManager getServicesManager() throws MiddlewareException;
    /**
     * Fabric implementation of this interface should return an instance of {@link ServicesManager}.
     * @param request The instance of HttpServletRequest
     * @return Instance of {@link ServicesManager} that will be used in a request and destroyed after that.
     * @throws MiddlewareException
     */
    ServicesManager getServicesManager(HttpServletRequest request) throws MiddlewareException;

    /**
     * Fabric implementation of this interface should return an {@link AutoCloseable} corresponding to request execution of object service requests.
     * The instrumentation should be done in a way that only the request execution show up (and not the multipart parsing etc).
     * @param httpRequest The HttpServletRequest instance used in the parsing phase. Could be null if not available.
     * @return An AutoCloseable timer context
     */
    AutoCloseable getMetricsTimerForObjServPostProcessor(HttpServletRequest httpRequest);
}
