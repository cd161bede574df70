package com.solvavo.middleware.controller;

import com.solvavo.middleware.exceptions.MiddlewareException;
import com.wellato.adapter.model.Context;

/**
 * Call-back of an asynchronous controller, sequence, processor or service step. The step that
 * finishes calls onSuccess or onError with the context it was started with; the handler usually
 * hands the outcome on to the handler stored in the parent context (see {@link AsyncHandlersChain}).
 */
public interface AsyncHandler {

    void onSuccess(DataControllerRequest request, DataControllerResponse response, Context context);

    void onError(DataControllerRequest request, DataControllerResponse response, MiddlewareException exception,
            Context context);
}
