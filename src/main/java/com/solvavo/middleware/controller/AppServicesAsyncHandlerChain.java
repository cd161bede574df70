package com.solvavo.middleware.controller;

import com.solvavo.middleware.appservices.servlet.AppServicesAsyncHandler;
import com.wellato.adapter.model.Context;

/**
 * A handler of the object services request flow that reports to an {@link AppServicesAsyncHandler}
 * found in the parent context.
 */
public interface AppServicesAsyncHandlerChain {

    AppServicesAsyncHandler<?> getParentHandler(Context parentContext);
}
