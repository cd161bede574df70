/*
 * Handles sync conflicts by asking CustomConflictUtil for a ConflictResolutionResult and acting on
 * it. processConflictResult either hands the server's response row straight to the handler's
 * success path, or builds a new Row from the resolved data and runs the strategy for the chosen
 * action. The context's handler must be a GetAfterConflictResolver, because both success and error
 * reporting cast to it. Failures in any of the three processConflict flows or in the update/delete
 * flow are logged and routed to the handler's onError with the parent context, not thrown to the
 * caller.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.JsonObject;
import com.wellato.adapter.model.Context;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.appservices.common.util.ObjectServiceUtil;
import com.solvavo.middleware.common.ActionType;
import com.solvavo.middleware.customconflict.ConflictResolutionResult;
import com.solvavo.middleware.objservices.runtime.ConflictType;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.solvavo.middleware.registry.AppRegistryException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BaseCustomConflictResolver extends AbstractConflictResolver {

	private static final Logger LOGGER = Logger.getLogger(BaseCustomConflictResolver.class);

	@Override
	public void resolveClientCreateServerExists(Row requestRow, Row responseRow,
			InputPayloadMetadata inputPayloadMetadata, Context context, boolean isSoftDeleted) {
		LOGGER.D().debugLog(Logger.T, " Inside resolveClientCreateServerExists()");
		processConflict(requestRow, responseRow, inputPayloadMetadata, context, isSoftDeleted,
				ConflictType.CLIENT_CREATE_SERVER_EXISTS);
	}

	@Override
	public void resolveClientUpdateServerUpdate(Row requestRow, Row responseRow,
			InputPayloadMetadata inputPayloadMetadata, Context context, boolean isSoftDeleted) {
		LOGGER.D().debugLog(Logger.T, " Inside resolveClientCreateServerExists()");
		processConflict(requestRow, responseRow, inputPayloadMetadata, context, isSoftDeleted,
				ConflictType.CLIENT_UPDATE_SERVER_UPDATE);
	}

	/**
	 * The server no longer has the row, so a non-soft-deleted update cannot apply and is submitted
	 * as a create. Example: submitToServer=true, action update, isSoftDeleted=false becomes
	 * create. With isSoftDeleted=true it stays an update.
	 */
	@Override
	public void resolveClientUpdateServerDelete(Row requestRow, Row responseRow,
			InputPayloadMetadata inputPayloadMetadata, Context context, boolean isSoftDeleted) {
		try {
			ConflictResolutionResult conflictResult = resolveConflict(requestRow, responseRow, inputPayloadMetadata,
					isSoftDeleted, ConflictType.CLIENT_UPDATE_SERVER_DELETE);
			if (conflictResult.isSubmitToServer() && conflictResult.getActionType() == ActionType.update && !isSoftDeleted) {
				conflictResult.setActionType(ActionType.create);
			}
			processConflictResult(requestRow, responseRow, inputPayloadMetadata, context, isSoftDeleted, conflictResult);
		} catch (Exception ex) {
			LOGGER.E().errorLog(Logger.T, "error while processing custom conflict", ex);
			GetAfterConflictResolver handler = (GetAfterConflictResolver) context.getHandler();
			handler.onError(inputPayloadMetadata.getHttpServletRequest(), inputPayloadMetadata.getHttpServletResponse(),
					ex, context.getParentContext());
		}
	}

	@Override
	public void resolveClientDeleteServerUpdate(Row requestRow, Row responseRow,
			InputPayloadMetadata inputPayloadMetadata, Context context, boolean isSoftDeleted) {

		LOGGER.D().debugLog(Logger.T, " Inside resolveClientDeleteServerUpdate()");
		processConflict(requestRow, responseRow, inputPayloadMetadata, context, isSoftDeleted, ConflictType.CLIENT_DELETE_SERVER_UPDATE);
	}

	/**
	 * Client-delete/server-delete skips the custom resolver and uses the inherited behaviour.
	 */
	@Override
	public void resolveClientDeleteServerDelete(Row requestRow, Row responseRow, InputPayloadMetadata inputPayloadMetadata,
			Context context, boolean isSoftDeleted) {
		LOGGER.D().debugLog(Logger.T, " Inside resolveClientDeleteServerNotExists()");
		super.resolveClientDeleteServerDelete(requestRow, responseRow, inputPayloadMetadata, context, isSoftDeleted);
	}

	/**
	 * Completes the row through the handler's success callback with no backend call. For a
	 * server-side delete, the result is built by resultRowOnDelete from the request row, passed as
	 * both arguments. Otherwise the server's response row is returned unchanged.
	 */
	protected void returnResponseWithoutSubmittingToBackend(Row requestRow, Row responseRow,
			InputPayloadMetadata inputPayloadMetadata, Context context, boolean isSoftDeleted) {

		HttpServletRequest httpServletRequest = inputPayloadMetadata.getHttpServletRequest();
		HttpServletResponse httpServletResponse = inputPayloadMetadata.getHttpServletResponse();

		GetAfterConflictResolver rowUploadHandler = (GetAfterConflictResolver) context.getHandler();
		Context parentContext = context.getParentContext();
		try {
			if (responseRow.getMetadata().getAction().equals(OperationEnum.delete.name())) {
				getAsyncHandler(rowUploadHandler).onSuccess(httpServletRequest, httpServletResponse,
						resultRowOnDelete(requestRow, requestRow), parentContext);
			} else {
				getAsyncHandler(rowUploadHandler).onSuccess(httpServletRequest, httpServletResponse, responseRow, parentContext);
			}
		} catch (Exception ex) {
			rowUploadHandler.onError(httpServletRequest, httpServletResponse, ex, parentContext);
		}
	}

	private void processConflict(Row requestRow, Row responseRow, InputPayloadMetadata inputPayloadMetadata, Context context,
			boolean isSoftDeleted, ConflictType conflictType) {
		try {
			ConflictResolutionResult conflictResult = resolveConflict(requestRow, responseRow, inputPayloadMetadata,
					isSoftDeleted, conflictType);
			processConflictResult(requestRow, responseRow, inputPayloadMetadata, context, isSoftDeleted, conflictResult);
		} catch (Exception ex) {
			LOGGER.E().errorLog(Logger.T, "Error while processing custom conflict", ex);
			GetAfterConflictResolver handler = (GetAfterConflictResolver) context.getHandler();
			handler.onError(inputPayloadMetadata.getHttpServletRequest(), inputPayloadMetadata.getHttpServletResponse(),
					ex, context.getParentContext());
		}
	}

	/**
	 * Logs and rethrows so the caller's catch can report the failure to the handler. The same
	 * exception is therefore logged twice.
	 */
	private ConflictResolutionResult resolveConflict(Row requestRow, Row responseRow,
			InputPayloadMetadata inputPayloadMetadata, boolean isSoftDeleted, ConflictType conflictType) throws Exception {
		try {
			return CustomConflictUtil.resolveConflict(requestRow, responseRow,
					inputPayloadMetadata, isSoftDeleted, conflictType);
		} catch (Exception e) {
			LOGGER.E().errorLog(Logger.T, "Error while resolving custom conflict", e);
			throw e;
		}
	}

	private void processConflictResult(Row requestRow, Row responseRow, InputPayloadMetadata inputPayloadMetadata,
			Context context, boolean isSoftDeleted, ConflictResolutionResult cr) throws AppRegistryException {
		try {
			// The backend is skipped when the resolver says not to submit. It is also skipped when
			// both the resolution and the server response are delete, since nothing is left to
			// delete. Example: resolved action delete with response action "delete" returns the
			// response row.
			if (!cr.isSubmitToServer() || (cr.getActionType().equals(ActionType.delete)
					&& responseRow.getMetadata().getAction().equals(ActionType.delete.name()))) {
				returnResponseWithoutSubmittingToBackend(requestRow, responseRow, inputPayloadMetadata, context, isSoftDeleted);
				return;
			}
			// objectID and appID are added to the resolved JSON before it is wrapped, taken from
			// the request row's object metadata.
			addRequiredParams(cr.getResolveddata(), requestRow.getMetadata().getObjectMetadata());
			Row resolvedRow = new Row(cr.getResolveddata());
			// The resolved row takes the request row's metadata, so primary key and object
			// metadata carry over.
			resolvedRow.setMetadata(requestRow.getMetadata());
			processConflictResultBasedOnAction(resolvedRow, inputPayloadMetadata, context, cr.getActionType().name());
		} catch (Exception ex) {
			LOGGER.E().errorLog(Logger.T, "processConflictResult() : error while processing conflict result", ex);
			throw ex;
		}
	}

	private void addRequiredParams(JsonObject resolveddata, ObjectMetadata objectMetadata) {
		resolveddata.addProperty("objectID", objectMetadata.getName());
		resolveddata.addProperty("appID", objectMetadata.getAppMetadata().getApplicationVersion().getAppId());
	}

	private void processConflictResultBasedOnAction(Row conflictResultRow, InputPayloadMetadata inputPayloadMetadata,
			Context context, String action) throws AppRegistryException {
		try {
			// The action name must match an OperationEnum constant, or valueOf throws
			// IllegalArgumentException, which is logged and rethrown. Action and operationId are
			// both set to it, the service id is looked up by object name and action, and the
			// selected strategy then processes the row.
			conflictResultRow.getMetadata().setAction(action);
			String updateServiceId = ObjectServiceUtil.getServiceId(inputPayloadMetadata.getRequestData().getAppMetadata(),
					conflictResultRow.getMetadata().getObjectName(), action);
			conflictResultRow.getMetadata().setOperationId(action);
			conflictResultRow.setValue("serviceID", updateServiceId);
			conflictResultRow.setStrategy(OperationEnum.valueOf(action).getStrategy());
			conflictResultRow.getStrategy().process(conflictResultRow, inputPayloadMetadata, context);
		} catch (Exception ex) {
			LOGGER.E().errorLog(Logger.T, "processConflictResultBasedOnAction() : error while submitting conflict result.",
					ex);
			throw ex;
		}
	}
}
