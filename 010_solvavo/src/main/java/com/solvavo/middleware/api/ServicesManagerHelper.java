package com.solvavo.middleware.api;

import com.solvavo.middleware.exceptions.MiddlewareException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * servicesManagerHelper is a helper class to get the backend instances from the
 * servicesManager
 */
public final class ServicesManagerHelper {
    private static final Logger LOGGER = LogManager.getLogger(ServicesManagerHelper.class);
    /**
     * This is one supplier shared by every caller. It stays null until setServicesManagerSupplier
     * is called.
     */
    private static MWSupplier servicesManagerSupplier;

    public static void setServicesManagerSupplier(MWSupplier supplier) {
        servicesManagerSupplier = supplier;
    }

    /**
     * This method will be used by backend developers when request is available.
     * @param httpRequest The http request obtained from the hook methods of user implemented classes
     * @return Instance of ServicesManager
     * @throws MiddlewareException
     */
    public static ServicesManager getServicesManager(HttpServletRequest httpRequest) throws MiddlewareException {
        // Returns null instead of throwing when no supplier is registered yet.
        return servicesManagerSupplier == null ? null : servicesManagerSupplier.getServicesManager(httpRequest);
    }

    /**
     * This method will be used by backend developers when request is not available.
     * @param context Not used.
     * @return Instance of ServicesManager
     * @throws MiddlewareException
     */
    public static ServicesManager getServicesManager(ServletContext context) throws MiddlewareException {
      // The context is ignored. This behaves exactly like the no-argument overload.
      return getServicesManager();
    }

    /**
     * This method will be used by backend developers when request is not available.
     * @return Instance of ServicesManager
     * @throws MiddlewareException
     */
    public static ServicesManager getServicesManager() throws MiddlewareException {
      LOGGER.debug("Inside getServicesManager() to create a new services manager");
      return servicesManagerSupplier == null ? null : servicesManagerSupplier.getServicesManager();
    }
    /**
     * Only static methods are offered, so instances are not allowed.
     */
    private ServicesManagerHelper() {}

}
