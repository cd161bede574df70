/*
 * Resolves sync conflicts in favour of the client's row. A client create that meets an existing
 * server record is turned into an update. A client update of a record the server has hard-deleted
 * is turned into a create. The remaining cases re-run the row's current strategy, and
 * delete-versus-delete is left to the base class. Conversions rewrite the operation id, action,
 * serviceID and strategy on the request row. An exception thrown by a converting method is passed
 * to the context's RowUploadHandler instead of propagating.
 */
package com.solvavo.middleware.request.builder;

import com.wellato.adapter.model.Context;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.appservices.common.util.ObjectServiceUtil;
import com.solvavo.middleware.appservices.servlet.RowUploadHandler;

public class ClientWinsConflictResolver extends AbstractConflictResolver {

	private static final Logger LOGGER = Logger.getLogger(ClientWinsConflictResolver.class);

	@Override
	public void resolveClientCreateServerExists(Row requestRow, Row responseRow,
			InputPayloadMetadata inputPayloadMetadata, Context context, boolean isSoftDeleted) {
		LOGGER.D().debugLog(Logger.T, " Inside resolveClientCreateServerExists()");

		try {
			RowMetadata rowMetadata = requestRow.getMetadata();
			// The update operation name serves as both the operation id and the action, and is the
			// key for looking up the object's update service id.
			String updateOperationId = OperationEnum.update.name();
			String updateServiceId = ObjectServiceUtil
					.getServiceId( inputPayloadMetadata.getRequestData().getAppMetadata(), rowMetadata.getObjectName(),
							updateOperationId);

			// The operation id, action and serviceID are changed and the strategy is swapped
			// before process runs, so the update path sees a row that is fully marked as an
			// update.
			requestRow.getMetadata().setOperationId(updateOperationId);
			requestRow.getMetadata().setAction(updateOperationId);
			requestRow.setValue("serviceID", updateServiceId);
			requestRow.setStrategy(OperationEnum.update.getStrategy());
			requestRow.getStrategy().process(requestRow, inputPayloadMetadata, context);
		} catch (Exception ex) {
			// The context handler is cast to RowUploadHandler; when it is BulkUploadAsyncHandler,
			// its onError records the message on the row and releases the row latch.
			RowUploadHandler handler = (RowUploadHandler) context.getHandler();
			handler.onError(inputPayloadMetadata.getHttpServletRequest(),
					inputPayloadMetadata.getHttpServletResponse(), ex, context);
		}
	}

	@Override
	public void resolveClientUpdateServerUpdate(Row requestRow, Row responseRow,
			InputPayloadMetadata inputPayloadMetadata, Context context, boolean isSoftDeleted) {
		LOGGER.D().debugLog(Logger.T, " Inside resolveClientUpdateServerUpdate()");
		// The client's update is sent unchanged, overriding the server's change.
		requestRow.getStrategy().process(requestRow, inputPayloadMetadata, context);
	}

	@Override
	public void resolveClientUpdateServerDelete(Row requestRow, Row responseRow,
			InputPayloadMetadata inputPayloadMetadata, Context context, boolean isSoftDeleted) {
		LOGGER.D().debugLog(Logger.T, " Inside resolveClientUpdateServerDelete()");

		try {
			// A soft-deleted server record still exists, so the client's update is sent as-is; a
			// record removed outright is recreated from the client's row through create.
			if (!isSoftDeleted) {
				RowMetadata rowMetadata = requestRow.getMetadata();
				String createOperationId = OperationEnum.create.name();
				String createServiceId = ObjectServiceUtil.getServiceId(
						inputPayloadMetadata.getRequestData().getAppMetadata(), rowMetadata.getObjectName(),
						createOperationId);
				requestRow.getMetadata().setOperationId(createOperationId);
				requestRow.getMetadata().setAction(createOperationId);
				requestRow.setValue("serviceID", createServiceId);
				requestRow.setStrategy(OperationEnum.create.getStrategy());
				requestRow.getStrategy().process(requestRow, inputPayloadMetadata, context);
			} else {
				requestRow.getStrategy().process(requestRow, inputPayloadMetadata, context);
			}
		} catch (Exception ex) {
			RowUploadHandler handler = (RowUploadHandler) context.getHandler();
			handler.onError(inputPayloadMetadata.getHttpServletRequest(), inputPayloadMetadata.getHttpServletResponse(),
					ex, context);
		}
	}

	@Override
	public void resolveClientDeleteServerUpdate(Row requestRow, Row responseRow,
			InputPayloadMetadata inputPayloadMetadata, Context context, boolean isSoftDeleted) {
		LOGGER.D().debugLog(Logger.T, " Inside resolveClientDeleteServerUpdate()");
		// The client's delete goes ahead even though the server updated the record.
		requestRow.getStrategy().process(requestRow, inputPayloadMetadata, context);
	}

	@Override
	public void resolveClientDeleteServerDelete(Row requestRow, Row responseRow,
			InputPayloadMetadata inputPayloadMetadata, Context context, boolean isSoftDeleted) {
		LOGGER.D().debugLog(Logger.T, " Inside resolveClientDeleteServerNotExists()");
		// No client-specific rule applies to delete on both sides; the base resolver decides the
		// outcome.
		super.resolveClientDeleteServerDelete(requestRow, responseRow, inputPayloadMetadata, context, isSoftDeleted);
	}
}
