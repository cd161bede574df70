/*
 * Builds a ServicesManager for the tenant of an incoming HTTP request. It uses the tenant manager
 * stored on the servlet context to find that tenant's app cache.
 */
package com.solvavo.middleware.api;

import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.tenant.ReadableTenantEnvManager;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.utilities.TenantUtilities;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public final class ServicesManagerHelper {

    private static final Logger LOGGER = Logger.getLogger(ServicesManagerHelper.class);

    public static ServicesManager getServicesManager(HttpServletRequest httpRequest)
            throws MiddlewareException {
        LOGGER.debug("Inside getServicesManager() to create a new services manager");
        // getSession() creates a session if the request does not have one yet.
        ReadableTenantEnvManager tmanager = (ReadableTenantEnvManager) httpRequest.getSession().getServletContext()
                .getAttribute("tenantEnvManager");
        TenantBean<?> tenantBean = TenantUtilities.getTenantBean(httpRequest, tmanager);
        // Uses the app-cache-only constructor, so the returned manager carries no operation data
        // or metrics.
        return new ServicesManager((AppCache) tenantBean.getAppCache());
    }
    
}
