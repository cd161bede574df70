/*
 * Declares the contract for connectors that run a service call asynchronously: executeAsync takes
 * the service metadata, request, response, adapter context and prepared input map, and the
 * delegate is supplied separately through setServiceDelegate.
 */
package com.solvavo.middleware.connectors;

import com.wellato.adapter.model.Context;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.services.ServiceDelegate;

import java.util.Map;

public interface AsyncConnector {
	void executeAsync(ServiceMetadata serviceMetadata, DataControllerRequest req, DataControllerResponse resp,
			Context context, Map<String, Object> inputMap);

	void setServiceDelegate(ServiceDelegate serviceDelegate);
}
