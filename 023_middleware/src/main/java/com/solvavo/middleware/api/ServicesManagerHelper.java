package com.solvavo.middleware.api;

import com.solvavo.middleware.exceptions.MiddlewareException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * <P>
 * Helper or utility class for retrieving {@link com.solvavo.middleware.api.ServicesManager}.
 * This helper class is used to retrieve the ServicesManager object associated with the
 * {@link javax.servlet.http.HttpServletRequest} or {@link javax.servlet.ServletContext} passed
 * to this method.
 * </P>
 *
 *
 */
public final class ServicesManagerHelper {

    private static final Logger LOGGER = Logger.getLogger(ServicesManagerHelper.class);

    /**
     * <P>
     * Gets an instance of {@link com.solvavo.middleware.api.ServicesManager} object to interact with the middleware
     * integration layer. An integration developer or app-dev can use the object returned by this function to
     * interact with the integration layer.
     * </P>
     *
     * <P>
     * A typical invocation of this function with javax.servlet.http.HttpServletRequest object can be seen below<br>
     * {@code
     * ServicesManagerHelper.getServicesManager(httpRequest)<br>
     * }
     * </p>
     * 
     * @param httpRequest is the HttpServletRequest object whose session's servlet context holds the services
     *        manager to be retrieved
     *
     * @return <p>
     *         An instance of {@link com.solvavo.middleware.api.ServicesManager} associated with the
     *         servlet context of the httpRequest's session
     *         </p>
     *
     * @throws MiddlewareException
     *         <p>
     *         Thrown if the registered supplier fails to provide the
     *         {@link com.solvavo.middleware.api.ServicesManager}
     *         </p>
     *
     */
    public static ServicesManager getServicesManager(HttpServletRequest httpRequest) throws MiddlewareException{
        LOGGER.debug("Inside getServicesManager() to create a new services manager");
        // Goes through getSession(), which creates a session when the request has none, so calling
        // this can start a new HTTP session.
        return getServicesManager(httpRequest.getSession().getServletContext());
    }
    
    /**
     * <P>
     * Gets an instance of {@link com.solvavo.middleware.api.ServicesManager} object to interact with the middleware
     * integration layer. An integration developer or app-dev can use the object returned by this function to
     * interact with the integration layer.
     * </P>
     *
     * <P>
     * A typical invocation of this function with javax.servlet.ServletContext object can be seen below<br>
     * {@code
     * ServicesManagerHelper.getServicesManager(context)<br>
     * }
     * </p>
     * 
     * @param context is the javax.servlet.ServletContext object which holds the supplier of the services manager
     *        to be retrieved
     *
     * @return <p>
     *         An instance of {@link com.solvavo.middleware.api.ServicesManager} associated with the
     *         given context
     *         </p>
     *
     * @throws MiddlewareException
     *         <p>
     *         Thrown if the registered supplier fails to provide the
     *         {@link com.solvavo.middleware.api.ServicesManager}
     *         </p>
     *
     */
    public static ServicesManager getServicesManager(ServletContext context) throws MiddlewareException{
    	LOGGER.debug("Inside getServicesManager() to create a new services manager");
    	// The supplier is read from the context on every call, so each lookup sees whatever
    	// supplier is currently registered. If no attribute is set under MWSupplier.NAME, the cast
    	// yields null and the next line throws NullPointerException rather than
    	// MiddlewareException.
    	MWSupplier servicesManagerSupplier = (MWSupplier) context.getAttribute(MWSupplier.NAME);
        return servicesManagerSupplier.getServicesManager();
    }
    
    /**
     * Private constructor keeps this a static-only helper that is never instantiated.
     */
    private ServicesManagerHelper() {
    }

}
