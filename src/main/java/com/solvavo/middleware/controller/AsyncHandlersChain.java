package com.solvavo.middleware.controller;

import com.wellato.adapter.model.Context;

/**
 * A handler that is one link of a chain of {@link AsyncHandler}s: it finds the handler to report to
 * from the parent context.
 */
public interface AsyncHandlersChain {

    AsyncHandler getParentHandler(Context parentContext);
}
