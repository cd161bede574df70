/*
 * Adapts a synchronous Connector to the asynchronous interface: executeAsync runs the wrapped
 * connector on the calling thread and reports the outcome through the handler kept in the parent
 * context. The delegate from setServiceDelegate is handed to the connector on each call, so it
 * should be set first; until then the connector receives null.
 */
package com.solvavo.middleware.connectors;

import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.model.Context;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterExceptionHelper;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.ConnectorInitializationException;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.services.ServiceDelegate;

import java.util.Map;

public class WrapperAsyncConnector implements AsyncConnector {

	private Connector connector;
	private ServiceDelegate serviceDelegate;

	public WrapperAsyncConnector(Connector connector) {
		this.connector = connector;
	}

	@Override
	public void executeAsync(ServiceMetadata serviceMetadata, DataControllerRequest request,
			DataControllerResponse response, Context parentContext, Map<String, Object> config) {

		// The parent context must hold an AsyncHandler under the key handler; only connector and
		// initialization exceptions reach onError, while any other exception propagates to the
		// caller.
		AsyncHandler<Result> asyncHandler = (AsyncHandler<Result>) parentContext.get("handler");
		try {
			connector.setCallingProcessor(serviceDelegate);
			Result result = connector.execute(serviceMetadata.getService(), request, response);
			asyncHandler.onSuccess(result, parentContext);
		} catch (ConnectorException | ConnectorInitializationException e) {
			asyncHandler.onError(DataAdapterExceptionHelper.getDataAdapterException(e),
					parentContext);
		}
	}

	@Override
	public void setServiceDelegate(ServiceDelegate serviceDelegate) {
		this.serviceDelegate = serviceDelegate;
	}
}
