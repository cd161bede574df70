/*
 * Contract for connectors that run a service asynchronously, given its metadata, request,
 * response, context and query parameters, with the service delegate supplied through a separate
 * setter.
 */
package com.solvavo.middleware.connectors;

import com.wellato.adapter.model.Context;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.services.AbstractServiceDelegate;

import java.util.Map;

public interface AsyncConnector {

    public abstract void executeAsync(ServiceMetadata serviceMetadata,
            DataControllerRequest request, DataControllerResponse response, Context context,
            Map<String, Object> queryParams);

    public abstract void setServiceDelegate(AbstractServiceDelegate serviceDelegate);

}
