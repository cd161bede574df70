/*
 * Adapts a synchronous Connector to the AsyncConnector interface: executeAsync runs the connector
 * on the calling thread and reports the outcome to the AsyncHandler stored under "handler" in the
 * parent context. The delegate given to setServiceDelegate is passed to the connector before each
 * execution, so it should be set first, or the connector receives null. Both connector exception
 * types become a DataAdapterException with the same error code, message, cause and HTTP status.
 */
package com.solvavo.middleware.connectors;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.model.Context;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.ConnectorInitializationException;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.services.AbstractServiceDelegate;

import java.util.Map;

/**
 * Wrapper Async Connector, wraps the regular connector calls
 *
 */
public class WrapperAsyncConnector implements AsyncConnector {
    private Connector connector;
    private AbstractServiceDelegate serviceDelegate;
    public WrapperAsyncConnector(Connector connector){
        this.connector= connector;
    }

    @Override
    public void executeAsync(ServiceMetadata serviceMetadata, DataControllerRequest request,
        DataControllerResponse response, Context parentContext, Map<String, Object> config) {
        AsyncHandler<Result> asyncHandler = (AsyncHandler<Result>) parentContext.get("handler");
        try {
            connector.setCallingProcessor(this.serviceDelegate);
            // Only ConnectorException and ConnectorInitializationException reach onError; a
            // runtime exception propagates to the caller without notifying the handler.
            Result result = connector.execute(serviceMetadata.getService(), request, response);
            asyncHandler.onSuccess(result, parentContext);
        } catch (ConnectorException exception) {
            asyncHandler.onError(new DataAdapterException(exception.getErrorCode(), exception.getMessage(), exception,
                exception.getHttpStatusCode()), parentContext);
        } catch (ConnectorInitializationException exception) {
            asyncHandler.onError(new DataAdapterException(exception.getErrorCode(), exception.getMessage(), exception,
                exception.getHttpStatusCode()), parentContext);
        }
    }

    @Override
    public void setServiceDelegate(AbstractServiceDelegate serviceDelegate) {
        this.serviceDelegate = serviceDelegate;
    }
}
