package com.solvavo.middleware.api;

import com.solvavo.middleware.exceptions.MiddlewareException;

/**
 * <P>
 * Interface responsible for providing the {@link ServicesManager}
 * </P>
 *
 */
public interface MWSupplier {

    /**
     * Servlet context attribute key under which the supplier must be registered;
     * ServicesManagerHelper looks it up by this exact name.
     */
    public static final String NAME = "FABRIC_SERVICES_MANAGER_SUPPLIER";
    public ServicesManager getServicesManager() throws MiddlewareException;

}
