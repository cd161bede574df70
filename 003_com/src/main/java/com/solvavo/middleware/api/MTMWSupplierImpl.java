/*
 * Variant of MWSupplierImpl that rejects the no-argument getServicesManager with
 * OPERATION_IMPLEMENTATION_NOT_SUPPORTED, while inheriting the request-based overload and the
 * metrics timer.
 */
package com.solvavo.middleware.api;

import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.Opstatus;

import javax.servlet.ServletContext;

public class MTMWSupplierImpl extends MWSupplierImpl {

    public MTMWSupplierImpl(ServletContext context) {
        super(context);
    }

    @Override
    public ServicesManager getServicesManager() throws MiddlewareException {
        throw new MiddlewareException(Opstatus.OPERATION_IMPLEMENTATION_NOT_SUPPORTED);
    }
}
