/*
 * Conflict resolution in which the client's change is sent to the server whatever the server
 * state. A client create that finds an existing server record is rewritten into an update, and a
 * client update of a hard-deleted server record is rewritten into a create. An update or delete
 * facing a server update simply runs the client's operation, and delete-versus-delete falls back
 * to the base resolver. Rewriting switches operation id, action, serviceID and strategy on the
 * same row and runs it; any exception is passed to the row upload handler in the context.
 */
package com.solvavo.middleware.request.builder;

import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.appservices.common.util.ObjectServiceUtil;
import com.solvavo.middleware.appservices.servlet.RowUploadHandler;
import com.solvavo.middleware.config.Context;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ClientWinsConflictResolver extends AbstractConflictResolver {
	private static final Logger LOGGER = LogManager.getLogger(ClientWinsConflictResolver.class);

	@Override
	public void resolveClientCreateServerExists(Row requestRow, Row responseRow,
			InputPayloadMetadata inputPayloadMetadata, Context context, boolean isSoftDeleted) {
		LOGGER.debug(" Inside resolveClientCreateServerExists()");
		try {
			RowMetadata rowMetadata = requestRow.getMetadata();
			// The update service id is looked up for this object in the app metadata; if the
			// lookup throws, the catch below reports it through the handler and the row is not
			// sent.
			String updateOperationId = OperationEnum.update.name();
			String updateServiceId = ObjectServiceUtil.getServiceId(
					inputPayloadMetadata.getRequestData().getAppMetadata(), rowMetadata.getObjectName(),
					updateOperationId);
			requestRow.getMetadata().setOperationId(updateOperationId);
			requestRow.getMetadata().setAction(updateOperationId);
			// serviceID is also written into the row value, so the request built for this row
			// targets the update service instead of the create service.
			requestRow.setValue("serviceID", updateServiceId);
			// The strategy must be swapped before process is called, because process runs through
			// whatever strategy the row holds.
			requestRow.setStrategy(OperationEnum.update.getStrategy());
			requestRow.getStrategy().process(requestRow, inputPayloadMetadata, context);
		} catch (Exception ex) {
			RowUploadHandler handler = (RowUploadHandler) context.getHandler();
			handler.onError(inputPayloadMetadata.getHttpServletRequest(),
					inputPayloadMetadata.getHttpServletResponse(), ex, context);
		}
	}

	@Override
	public void resolveClientUpdateServerUpdate(Row requestRow, Row responseRow,
			InputPayloadMetadata inputPayloadMetadata, Context context, boolean isSoftDeleted) {
		LOGGER.debug(" Inside resolveClientUpdateServerUpdate()");
		requestRow.getStrategy().process(requestRow, inputPayloadMetadata, context);
	}

	@Override
	public void resolveClientUpdateServerDelete(Row requestRow, Row responseRow,
			InputPayloadMetadata inputPayloadMetadata, Context context, boolean isSoftDeleted) {
		LOGGER.debug(" Inside resolveClientUpdateServerDelete()");
		try {
			// A soft-deleted server record still exists, so the client's update is sent unchanged;
			// only a hard delete needs the record created again.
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
			handler.onError(inputPayloadMetadata.getHttpServletRequest(),
					inputPayloadMetadata.getHttpServletResponse(), ex, context);
		}
	}

	@Override
	public void resolveClientDeleteServerUpdate(Row requestRow, Row responseRow,
			InputPayloadMetadata inputPayloadMetadata, Context context, boolean isSoftDeleted) {
		LOGGER.debug(" Inside resolveClientDeleteServerUpdate()");
		// Client wins: the delete is sent even though the server changed the record.
		requestRow.getStrategy().process(requestRow, inputPayloadMetadata, context);
	}

	@Override
	public void resolveClientDeleteServerDelete(Row requestRow, Row responseRow,
			InputPayloadMetadata inputPayloadMetadata, Context context, boolean isSoftDeleted) {
		LOGGER.debug(" Inside resolveClientDeleteServerNotExists()");
		super.resolveClientDeleteServerDelete(requestRow, responseRow, inputPayloadMetadata, context, isSoftDeleted);

	}

}
