/*
 * Settles client/server row conflicts by reporting a row back through the handler stored in the
 * context, which must be a GetAfterConflictResolver. Each resolver method pulls the servlet
 * request and response from the input payload metadata and passes them, together with the parent
 * context, to onSuccess on the handler returned by getAsyncHandler. Any exception inside the try
 * goes to onError on the handler itself instead. A client create that meets a soft-deleted server
 * row is rerun as an update through the update strategy. Delete-versus-delete conflicts are handed
 * to the superclass.
 */
package com.solvavo.middleware.request.builder;

import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.appservices.common.util.ObjectServiceUtil;
import com.solvavo.middleware.config.Context;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Conflict resolver that reports the server's copy of a row when client and server changes conflict.
 */
public class ServerWinsConflictResolver extends AbstractConflictResolver {

    private static final Logger LOGGER = LogManager.getLogger(ServerWinsConflictResolver.class);

    @Override
    public void resolveClientCreateServerExists(Row requestRow, Row responseRow, InputPayloadMetadata inputPayloadMetadata, Context context, boolean isSoftDeleted) {
        LOGGER.debug(" Inside resolveClientCreateServerExists()");
        HttpServletRequest httpServletRequest = inputPayloadMetadata.getHttpServletRequest();
        HttpServletResponse httpServletResponse = inputPayloadMetadata.getHttpServletResponse();
        // The cast happens before the try block, so a handler of another type throws
        // ClassCastException to the caller and never reaches onError.
        GetAfterConflictResolver rowUploadHandler = (GetAfterConflictResolver) context.getHandler();
        Context parentContext = context.getParentContext();
        try {
            if (isSoftDeleted) {
                /*
                 * The existing server row is soft deleted, so the client row is processed as an update.
                 */
                RowMetadata rowMetadata = requestRow.getMetadata();
                // The service id is looked up for the update operation of this row's object name;
                // if the lookup throws, the catch below reports the error through onError.
                String updateOperationId = OperationEnum.update.name();
                String updateServiceId = ObjectServiceUtil.getServiceId(inputPayloadMetadata.getRequestData().getAppMetadata(), rowMetadata.getObjectName(), updateOperationId);
                // Operation id, action, serviceID and strategy are all switched to update before
                // process runs, so the update strategy receives a row that is fully described as
                // an update rather than a create.
                requestRow.getMetadata().setOperationId(updateOperationId);
                requestRow.getMetadata().setAction(updateOperationId);
                requestRow.setValue("serviceID", updateServiceId);
                requestRow.setStrategy(OperationEnum.update.getStrategy());
                // The strategy is read back from the row just after it was set, so processing
                // always uses the update strategy in this branch.
                requestRow.getStrategy().process(requestRow, inputPayloadMetadata, context);
            } else {
                /*
                 * The server copy wins; the server row is reported back.
                 */
                getAsyncHandler(rowUploadHandler).onSuccess(httpServletRequest, httpServletResponse, responseRow, parentContext);
            }
        } catch (Exception ex) {
            // Failures from the service lookup, the update strategy or onSuccess all end here and
            // are reported to the handler's own onError, not to the one from getAsyncHandler.
            rowUploadHandler.onError(httpServletRequest, httpServletResponse, ex, parentContext);
        }

    }

    @Override
    public void resolveClientUpdateServerUpdate(Row requestRow, Row responseRow, InputPayloadMetadata inputPayloadMetadata, Context context, boolean isSoftDeleted) {
        LOGGER.debug(" Inside resolveClientUpdateServerUpdate()");
        HttpServletRequest httpServletRequest = inputPayloadMetadata.getHttpServletRequest();
        HttpServletResponse httpServletResponse = inputPayloadMetadata.getHttpServletResponse();
        GetAfterConflictResolver rowUploadHandler = (GetAfterConflictResolver) context.getHandler();
        Context parentContext = context.getParentContext();
        try {
            // The server's updated row is reported unchanged whatever the value of isSoftDeleted,
            // so the client's update is not applied.
            getAsyncHandler(rowUploadHandler).onSuccess(httpServletRequest, httpServletResponse, responseRow, parentContext);
        } catch (Exception ex) {
            rowUploadHandler.onError(httpServletRequest, httpServletResponse, ex, parentContext);
        }

    }

    @Override
    public void resolveClientUpdateServerDelete(Row requestRow, Row responseRow, InputPayloadMetadata inputPayloadMetadata, Context context, boolean isSoftDeleted) {
        LOGGER.debug(" Inside resolveClientUpdateServerDelete()");
        HttpServletRequest httpServletRequest = inputPayloadMetadata.getHttpServletRequest();
        HttpServletResponse httpServletResponse = inputPayloadMetadata.getHttpServletResponse();
        GetAfterConflictResolver rowUploadHandler = (GetAfterConflictResolver) context.getHandler();
        Context parentContext = context.getParentContext();
        try {    	
            // With a soft-deleted server row, the server's response row is passed to
            // resultRowOnDelete; otherwise the request row is passed for both arguments.
            if (isSoftDeleted) {
            	getAsyncHandler(rowUploadHandler).onSuccess(httpServletRequest, httpServletResponse, resultRowOnDelete(requestRow, responseRow), parentContext);
            } else {
            	getAsyncHandler(rowUploadHandler).onSuccess(httpServletRequest, httpServletResponse, resultRowOnDelete(requestRow, requestRow), parentContext);
            }
        } catch (Exception ex) {
            rowUploadHandler.onError(httpServletRequest, httpServletResponse, ex, parentContext);
        }
    }

    @Override
    public void resolveClientDeleteServerUpdate(Row requestRow, Row responseRow, InputPayloadMetadata inputPayloadMetadata, Context context, boolean isSoftDeleted) {
        LOGGER.debug(" Inside resolveClientDeleteServerUpdate()");
        HttpServletRequest httpServletRequest = inputPayloadMetadata.getHttpServletRequest();
        HttpServletResponse httpServletResponse = inputPayloadMetadata.getHttpServletResponse();
        GetAfterConflictResolver rowUploadHandler = (GetAfterConflictResolver) context.getHandler();
        Context parentContext = context.getParentContext();
        try {
            // The client's delete is not carried out; the server's updated row is reported back,
            // so the row survives on the client.
            getAsyncHandler(rowUploadHandler).onSuccess(httpServletRequest, httpServletResponse, responseRow, parentContext);
        } catch (Exception ex) {
            rowUploadHandler.onError(httpServletRequest, httpServletResponse, ex, parentContext);
        }
    }

    @Override
    public void resolveClientDeleteServerDelete(Row requestRow, Row responseRow, InputPayloadMetadata inputPayloadMetadata, Context context, boolean isSoftDeleted) {
        LOGGER.debug(" Inside resolveClientDeleteServerNotExists()");
        // Delete-versus-delete handling is left entirely to the superclass, with the same
        // arguments and soft-delete flag.
        super.resolveClientDeleteServerDelete(requestRow, responseRow, inputPayloadMetadata, context, isSoftDeleted);
    }
}
