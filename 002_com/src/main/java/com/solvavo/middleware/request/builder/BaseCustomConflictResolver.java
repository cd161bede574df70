/*
 * Resolves sync conflicts through a custom resolver. For each conflict type it calls
 * CustomConflictUtil.resolveConflict() and acts on the result in one of two ways. It can hand the
 * server row straight back to the row handler without touching the backend. Or it can build a new
 * row from the resolved data and run the processing strategy for the chosen action. Failures in
 * either path are logged and reported through onError of the context's handler, which is cast to
 * GetAfterConflictResolver. Delete/delete conflicts are left to the parent resolver.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.JsonObject;
import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.appservices.common.util.ObjectServiceUtil;
import com.solvavo.middleware.common.ActionType;
import com.solvavo.middleware.config.Context;
import com.solvavo.middleware.customconflict.ConflictResolutionResult;
import com.solvavo.middleware.objservices.runtime.ConflictType;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.solvavo.middleware.registry.AppRegistryException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BaseCustomConflictResolver extends AbstractConflictResolver {

	private static final Logger LOGGER = LogManager.getLogger(BaseCustomConflictResolver.class);

	/**
	 * Routed through processConflict(), so any exception ends in the handler's onError instead of
	 * propagating.
	 */
	@Override
	public void resolveClientCreateServerExists(Row requestRow, Row responseRow,
			InputPayloadMetadata inputPayloadMetadata, Context context, boolean isSoftDeleted) {
		LOGGER.debug(" Inside resolveClientCreateServerExists()");
		processConflict(requestRow, responseRow, inputPayloadMetadata, context, isSoftDeleted,
				ConflictType.CLIENT_CREATE_SERVER_EXISTS);
	}

	@Override
	public void resolveClientUpdateServerUpdate(Row requestRow, Row responseRow,
			InputPayloadMetadata inputPayloadMetadata, Context context, boolean isSoftDeleted) {

		LOGGER.debug(" Inside resolveClientCreateServerExists()");
		processConflict(requestRow, responseRow, inputPayloadMetadata, context, isSoftDeleted,
				ConflictType.CLIENT_UPDATE_SERVER_UPDATE);
	}

	/**
	 * Differs from the other cases: a result that submits an update is turned into a create when
	 * the row is not soft deleted. For example, submit=true, action update and isSoftDeleted=false
	 * is sent as create; with isSoftDeleted=true it stays an update.
	 */
	@Override
	public void resolveClientUpdateServerDelete(Row requestRow, Row responseRow,
			InputPayloadMetadata inputPayloadMetadata, Context context, boolean isSoftDeleted) {
		try {
			ConflictResolutionResult conflictResult = resolveConflict(requestRow, responseRow, inputPayloadMetadata,
					isSoftDeleted, ConflictType.CLIENT_UPDATE_SERVER_DELETE);
			if (conflictResult.isSubmitToServer() && conflictResult.getActionType() == ActionType.update
					&& !isSoftDeleted) {
				conflictResult.setActionType(ActionType.create);		
			}
				processConflictResult(requestRow, responseRow, inputPayloadMetadata, context, isSoftDeleted,
						conflictResult);
		} catch (Exception ex) {
			LOGGER.error("error while processing custom conflict", ex);
			GetAfterConflictResolver handler = (GetAfterConflictResolver) context.getHandler();
			handler.onError(inputPayloadMetadata.getHttpServletRequest(),
					inputPayloadMetadata.getHttpServletResponse(), ex, context.getParentContext());
		}
	}

	@Override
	public void resolveClientDeleteServerUpdate(Row requestRow, Row responseRow,
			InputPayloadMetadata inputPayloadMetadata, Context context, boolean isSoftDeleted) {
		LOGGER.debug(" Inside resolveClientDeleteServerUpdate()");
		processConflict(requestRow, responseRow, inputPayloadMetadata, context, isSoftDeleted,
				ConflictType.CLIENT_DELETE_SERVER_UPDATE);
	}

	/**
	 * Does not consult the custom resolver; the parent class handles this case.
	 */
	@Override
	public void resolveClientDeleteServerDelete(Row requestRow, Row responseRow,
			InputPayloadMetadata inputPayloadMetadata, Context context, boolean isSoftDeleted) {
		LOGGER.debug(" Inside resolveClientDeleteServerNotExists()");
		super.resolveClientDeleteServerDelete(requestRow, responseRow, inputPayloadMetadata, context, isSoftDeleted);
	}


	/**
	 * Answers the client with the server's row. When the response row's action is "delete",
	 * onSuccess gets a result row built by resultRowOnDelete(). Otherwise it gets the response row
	 * unchanged. An exception thrown from onSuccess is passed to the same handler's onError.
	 */
	protected void returnResponseWithoutSubmittingToBackend(Row requestRow, Row responseRow,
			InputPayloadMetadata inputPayloadMetadata, Context context, boolean isSoftDeleted) {
        HttpServletRequest httpServletRequest = inputPayloadMetadata.getHttpServletRequest();
        HttpServletResponse httpServletResponse = inputPayloadMetadata.getHttpServletResponse();
        GetAfterConflictResolver rowUploadHandler = (GetAfterConflictResolver) context.getHandler();
        Context parentContext = context.getParentContext();
        try {
            if(responseRow.getMetadata().getAction().equals(OperationEnum.delete.name())){ 
            	getAsyncHandler(rowUploadHandler).onSuccess(httpServletRequest, httpServletResponse,
                        resultRowOnDelete(requestRow, requestRow), parentContext);
            }
            else{
            	getAsyncHandler(rowUploadHandler).onSuccess(httpServletRequest, httpServletResponse, responseRow,
                        parentContext);
            }
            
        } catch (Exception ex) {
            rowUploadHandler.onError(httpServletRequest,
                    httpServletResponse, ex, parentContext);
        }
	}

	/**
	 * Shared by the create/exists, update/update and delete/update cases; only the conflict type
	 * differs.
	 */
	private void processConflict(Row requestRow, Row responseRow, InputPayloadMetadata inputPayloadMetadata,
			Context context, boolean isSoftDeleted, ConflictType conflictType) {
		try {
			ConflictResolutionResult conflictResult = resolveConflict(requestRow, responseRow, inputPayloadMetadata,
					isSoftDeleted, conflictType);
				processConflictResult(requestRow, responseRow, inputPayloadMetadata, context, isSoftDeleted,
						conflictResult);
		} catch (Exception ex) {
			LOGGER.error("Error while processing custom conflict", ex);
			GetAfterConflictResolver handler = (GetAfterConflictResolver) context.getHandler();
			handler.onError(inputPayloadMetadata.getHttpServletRequest(),
					inputPayloadMetadata.getHttpServletResponse(), ex, context.getParentContext());
		}

	}

	/**
	 * Logs and rethrows, so the caller's catch still reports the error to the handler.
	 */
	private ConflictResolutionResult resolveConflict(Row requestRow, Row responseRow,
			InputPayloadMetadata inputPayloadMetadata, boolean isSoftDeleted, ConflictType conflictType)
			throws Exception {
		try {
			ConflictResolutionResult conflictResult = CustomConflictUtil.resolveConflict(requestRow, responseRow,
					inputPayloadMetadata, isSoftDeleted, conflictType);
			return conflictResult;
		} catch (Exception e) {
			LOGGER.error("Error while resolving custom conflict", e);
			throw e;
		}
	}

	/**
	 * Nothing is submitted when the result says not to submit, or when both the resolved action
	 * and the server row's action are delete. For example, resolved delete against a server action
	 * "delete" returns the response. Resolved delete against "update" is submitted as a delete.
	 */
	private void processConflictResult(Row requestRow, Row responseRow, InputPayloadMetadata inputPayloadMetadata, Context context, boolean isSoftDeleted, ConflictResolutionResult cr)

			throws AppRegistryException {
		try {
			
			if (!cr.isSubmitToServer() || (cr.getActionType().equals(ActionType.delete) && responseRow.getMetadata().getAction().equals(ActionType.delete.name()))) {
				returnResponseWithoutSubmittingToBackend(requestRow, responseRow, inputPayloadMetadata, context, isSoftDeleted);
			} else {
				// objectID and appID are added to the resolved data before it is wrapped in a row,
				// so the submitted row carries them.
				addRequiredParams(cr.getResolveddata(), requestRow.getMetadata().getObjectMetadata());
				Row resolvedRow = new Row(cr.getResolveddata());
				// The resolved row takes the request row's metadata, so the object name and object
				// metadata used below carry over.
				resolvedRow.setMetadata(requestRow.getMetadata());
				processConflictResultBasedOnAction(resolvedRow, inputPayloadMetadata, context,
						cr.getActionType().name());

			}
		} catch (Exception ex) {
			LOGGER.error("processConflictResult() : error while processing conflict result", ex);
			throw ex;
		}
	}

	/**
	 * objectID is the object metadata name, and appID comes from the app version of that object's
	 * application metadata.
	 */
	private void addRequiredParams(JsonObject resolveddata, ObjectMetadata objectMetadata) {
		resolveddata.addProperty("objectID", objectMetadata.getName());
		resolveddata.addProperty("appID",
				objectMetadata.getAppMetadata().getApplicationVersion().getAppId());

	}

	/**
	 * Takes an action name such as "create". It sets that name as both the action and the
	 * operation id, looks up the service id for the object and action, and stores it as
	 * "serviceID". It then runs the strategy of the matching OperationEnum. A name that is not an
	 * OperationEnum constant makes valueOf() throw; the exception is logged and rethrown, ending
	 * at the handler's onError.
	 */
	private void processConflictResultBasedOnAction(Row conflictResultRow, InputPayloadMetadata inputPayloadMetadata,
			Context context, String action) throws AppRegistryException {
		try {
			conflictResultRow.getMetadata().setAction(action);
			String updateServiceId = ObjectServiceUtil.getServiceId(inputPayloadMetadata.getRequestData().getAppMetadata(),
					conflictResultRow.getMetadata().getObjectName(), action);
			conflictResultRow.getMetadata().setOperationId(action);
			conflictResultRow.setValue("serviceID", updateServiceId);
			conflictResultRow.setStrategy(OperationEnum.valueOf(action).getStrategy());
			conflictResultRow.getStrategy().process(conflictResultRow, inputPayloadMetadata, context);
		} catch (Exception ex) {
			LOGGER.error("processConflictResultBasedOnAction() : error while submitting conflict result.", ex);
			throw ex;
		}
	}

}
