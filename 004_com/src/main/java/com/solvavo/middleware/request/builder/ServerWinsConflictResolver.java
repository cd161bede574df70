/*
 * Resolves upload conflicts by letting the server's record stand. Each case takes the request,
 * response and handler from the given context. It then passes a result row to the success callback
 * of the async handler obtained from that handler, or sends any exception to the handler's onError
 * with the parent context. A client create against a soft-deleted server record is re-run as an
 * update instead. A client update against a server delete returns a delete result row, and the
 * both-deleted case is left to the superclass.
 */
package com.solvavo.middleware.request.builder;

import com.wellato.adapter.model.Context;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.appservices.common.util.ObjectServiceUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * ServerWinsConflictResolver class implements all possible server wins policy of conflict
 * resolver 
 *
 */
public class ServerWinsConflictResolver extends AbstractConflictResolver {

	private static final Logger LOGGER = Logger.getLogger(ServerWinsConflictResolver.class);

	@Override
	public void resolveClientCreateServerExists(Row requestRow, Row responseRow,
			InputPayloadMetadata inputPayloadMetadata, Context context, boolean isSoftDeleted) {
		LOGGER.D().debugLog(Logger.T, " Inside resolveClientCreateServerExists()");
		HttpServletRequest httpServletRequest = inputPayloadMetadata.getHttpServletRequest();
		HttpServletResponse httpServletResponse = inputPayloadMetadata.getHttpServletResponse();
		// The context's handler must be a GetAfterConflictResolver. The cast runs before the try,
		// so another handler type throws out of the method instead of reaching onError.
		GetAfterConflictResolver rowUploadHandler = (GetAfterConflictResolver) context.getHandler();
		Context parentContext = context.getParentContext();

		try {
			// Operation id, action, serviceID and strategy are all switched to update before
			// process runs, so the update strategy sees a row that is consistently an update. Its
			// exceptions are caught below.
			if (isSoftDeleted) {
				RowMetadata rowMetadata = requestRow.getMetadata();
				String updateOperationId = OperationEnum.update.name();
				String updateServiceId = ObjectServiceUtil.getServiceId(inputPayloadMetadata.getRequestData().getAppMetadata(), rowMetadata.getObjectName(),
						updateOperationId);
				requestRow.getMetadata().setOperationId(updateOperationId);
				requestRow.getMetadata().setAction(updateOperationId);
				requestRow.setValue("serviceID", updateServiceId);
				requestRow.setStrategy(OperationEnum.update.getStrategy());
				requestRow.getStrategy().process(requestRow, inputPayloadMetadata, context);;
			} else {
				// The server's existing row becomes the result and the client's create is not
				// applied.
				getAsyncHandler(rowUploadHandler).onSuccess(httpServletRequest, httpServletResponse, responseRow,
						parentContext);
			}
		} catch (Exception ex) {
			rowUploadHandler.onError(httpServletRequest, httpServletResponse, ex, parentContext);
		}

	}

	@Override
	public void resolveClientUpdateServerUpdate(Row requestRow, Row responseRow,
			InputPayloadMetadata inputPayloadMetadata, Context context, boolean isSoftDeleted) {
		LOGGER.D().debugLog(Logger.T, " Inside resolveClientUpdateServerUpdate()");
		HttpServletRequest httpServletRequest = inputPayloadMetadata.getHttpServletRequest();
		HttpServletResponse httpServletResponse = inputPayloadMetadata.getHttpServletResponse();
		GetAfterConflictResolver rowUploadHandler = (GetAfterConflictResolver) context.getHandler();
		Context parentContext = context.getParentContext();

		try {
			// The server's update is kept as the result and the client's changes are not sent.
			getAsyncHandler(rowUploadHandler).onSuccess(httpServletRequest, httpServletResponse, responseRow,
					parentContext);
		} catch (Exception ex) {
			rowUploadHandler.onError(httpServletRequest, httpServletResponse, ex, parentContext);
		}
	}

	@Override
	public void resolveClientUpdateServerDelete(Row requestRow, Row responseRow,
			InputPayloadMetadata inputPayloadMetadata, Context context, boolean isSoftDeleted) {
		LOGGER.D().debugLog(Logger.T, " Inside resolveClientUpdateServerDelete()");
		HttpServletRequest httpServletRequest = inputPayloadMetadata.getHttpServletRequest();
		HttpServletResponse httpServletResponse = inputPayloadMetadata.getHttpServletResponse();
		GetAfterConflictResolver rowUploadHandler = (GetAfterConflictResolver) context.getHandler();
		Context parentContext = context.getParentContext();

		try {
			// When the server record is soft-deleted, the delete result is built from the request
			// and response rows; otherwise the request row is passed for both arguments.
			if(isSoftDeleted){
			getAsyncHandler(rowUploadHandler).onSuccess(httpServletRequest, httpServletResponse,
					resultRowOnDelete(requestRow, responseRow), parentContext);
			}else{
				getAsyncHandler(rowUploadHandler).onSuccess(httpServletRequest, httpServletResponse,
					resultRowOnDelete(requestRow, requestRow), parentContext);
			}
		} catch (Exception ex) {
			rowUploadHandler.onError(httpServletRequest, httpServletResponse, ex, parentContext);
		}

	}

	@Override
	public void resolveClientDeleteServerUpdate(Row requestRow, Row responseRow,
			InputPayloadMetadata inputPayloadMetadata, Context context, boolean isSoftDeleted) {
		LOGGER.D().debugLog(Logger.T, " Inside resolveClientDeleteServerUpdate()");
		HttpServletRequest httpServletRequest = inputPayloadMetadata.getHttpServletRequest();
		HttpServletResponse httpServletResponse = inputPayloadMetadata.getHttpServletResponse();
		GetAfterConflictResolver rowUploadHandler = (GetAfterConflictResolver) context.getHandler();
		Context parentContext = context.getParentContext();

		try {
			// The client's delete is not applied; the server's updated row is returned instead.
			getAsyncHandler(rowUploadHandler).onSuccess(httpServletRequest, httpServletResponse, responseRow,
					parentContext);
		} catch (Exception ex) {
			rowUploadHandler.onError(httpServletRequest, httpServletResponse, ex, parentContext);
		}

	}

	@Override
	public void resolveClientDeleteServerDelete(Row requestRow, Row responseRow,
			InputPayloadMetadata inputPayloadMetadata, Context context, boolean isSoftDeleted) {
		LOGGER.D().debugLog(Logger.T, " Inside resolveClientDeleteServerNotExists()");
		// Uses the superclass handling unchanged.
		super.resolveClientDeleteServerDelete(requestRow, responseRow, inputPayloadMetadata, context, isSoftDeleted);
	}
}
