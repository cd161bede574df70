/*
 * Declares a connector contract that runs a service from its metadata, request, response and an
 * input map, and hands the outcome to an AsyncHandler of Result instead of returning it.
 */
package com.solvavo.middleware.connectors;

import com.wellato.adapter.handler.AsyncHandler;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.registry.impl.ServiceMetadata;

import java.util.Map;

public interface AsyncConnector {

    /**
     * Returns nothing, so any Result or failure must reach the caller through asyncHandler.
     */
    void executeAsync(ServiceMetadata serviceMetadata, DataControllerRequest requestInstance, DataControllerResponse responseInstance, AsyncHandler<Result> asyncHandler, Map<String, Object> inputMap);
}
