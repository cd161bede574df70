/*
 * Bridges a data adapter's asynchronous callbacks back to the connector. Both callbacks read
 * everything from the Context under fixed string keys. On success that means connector,
 * serviceMetadata, request, response, config, asyncHandler and eventObserverID must already be
 * present. On error only asyncHandler and parentContext are read.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.model.Context;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.registry.impl.ServiceMetadata;

import java.util.Map;

public class ConnectorResponseAsyncHandler implements AsyncHandler<Result> {

	/**
	 * Package-private, so only classes in this package can create the handler.
	 */
	ConnectorResponseAsyncHandler() {
		super();
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onSuccess(Result finalResult, Context context) {
		((DataAdapterAsyncConnector)context.get("connector")).processResponse(
				(ServiceMetadata)context.get("serviceMetadata"), 
				(DataControllerRequest)context.get("request"), 
				(DataControllerResponse)context.get("response"), 
				context, 
				finalResult, 
				(Map<String, Object>)context.get("config"), 
				(AsyncHandler<Result>)context.get("asyncHandler"),
				(String) context.get("eventObserverID"));
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onError(DataAdapterException exception, Context context) {
		// Errors bypass processResponse and go straight to the stored outer handler, which is
		// given the parent context rather than this callback's context.
		Context parentContext = (Context)context.get("parentContext");
		((AsyncHandler<Result>)context.get("asyncHandler")).onError(exception, parentContext);
	}

}
