package com.solvavo.middleware.request.builder;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.appservices.common.constants.ObjectParamEnum;
import com.solvavo.middleware.appservices.custom.processors.exception.FabricCustomCodeException;
import com.solvavo.middleware.classloader.ClassLoaderUtils;
import com.solvavo.middleware.cloud.CloudUtils;
import com.solvavo.middleware.common.ActionType;
import com.solvavo.middleware.customconflict.ConflictContext;
import com.solvavo.middleware.customconflict.ConflictResolutionResult;
import com.solvavo.middleware.customconflict.CustomConflictResolver;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.objservices.runtime.ConflictType;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.solvavo.middleware.objservices.runtime.metadata.SoftDeleteFieldObject;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is responsible for handling custom conflicts. It takes the
 * conflict policy class name from the object parameters, uses the class loader
 * to get an instance of it and invokes the matching resolve method.
 */
public class CustomConflictUtil {

	private static final Logger LOGGER = LogManager.getLogger(CustomConflictUtil.class);

	/**
	 * Returns the result of the configured custom resolver; every other path throws, so the final
	 * null return is never reached normally.
	 */
	public static ConflictResolutionResult resolveConflict(Row clientRow, Row serverRow,
			InputPayloadMetadata inputPayloadMetadata, boolean isSoftDeleted, ConflictType conflictType)
			throws ConnectorException, FabricCustomCodeException {

		// Check if the Custom code is enabled.
		if (CloudUtils.isCustomCodeEnabled()) {
			LOGGER.debug("CustomConflictProcessor Called");

			// Get the conflict policy class from the object parameters
			Map<String, String> configParams = clientRow.getMetadata().getObjectMetadata().getObjectParamMap();
			// A blank or absent conflict_policy_class parameter throws the same invalid-conflict
			// error as a class of the wrong type.
			String conflictName = configParams.get(ObjectParamEnum.conflict_policy_class.name());
			if (StringUtils.isNotBlank(conflictName)) {
				
				// Construct the JarModuleName for custom conflict.
				String jarModule = MiddlewareUtils.getJarModuleName(clientRow);
				// Load the conflict policy class.
				Object customConflictObj = ClassLoaderUtils.getCustomClassInstance(
						clientRow.getMetadata().getAppVersion().getAppId(), jarModule, conflictName);

				// The loaded class must implement CustomConflictResolver; anything else, including
				// a failed load that gives null, raises an error.
				if (customConflictObj instanceof CustomConflictResolver) {
					ConflictContext conflictCtxt = getConflictContext(clientRow, serverRow, inputPayloadMetadata,
							isSoftDeleted, conflictType);
					LOGGER.debug("Processing custom conflict: {}", conflictName);
					return processJavaCustomConflict(clientRow, serverRow, conflictCtxt,
							(CustomConflictResolver) customConflictObj);
				} else {
					logAndThrowError(clientRow, conflictName);
				}
			} else {
				logAndThrowError(clientRow, conflictName);
			}
		} else {
			logAndThrowCustomCodeNotSupportedError();
		}
		return null;
	}

	
	/**
	 * Builds the context passed to the resolver from the object metadata, both rows' actions and
	 * the request's query parameters.
	 */
	public static ConflictContext getConflictContext(Row requestRow, Row responseRow,
			InputPayloadMetadata inputPayloadMetadata, boolean isSoftDeleted, ConflictType conflictType) {
		ConflictContext ctxt = new ConflictContext();

		ObjectMetadata objMetdata = requestRow.getMetadata().getObjectMetadata();
		AppVersion appver = objMetdata.getAppMetadata().getApplicationVersion();
		ctxt.setServiceId(appver.getAppId());
		ctxt.setVersion(appver.getVersion());
		ctxt.setServerDataSoftDeleted(isSoftDeleted);

		// set conflict and action type, object name
		ctxt.setConflictType(conflictType.name());
		ctxt.setClientAction(ActionType.getActionType(requestRow.getMetadata().getAction()));
		ctxt.setServerAction(ActionType.getActionType(responseRow.getMetadata().getAction()));

		ctxt.setObjectId(objMetdata.getName());
		ctxt.setOffline(objMetdata.isOffline());

		// request row may contain record with only primary key so get all fields
		// from object metadata
		ctxt.setFields(objMetdata.getFieldMetadataMap().keySet());

		// set the primary keys
		ctxt.setPrimaryKeys(objMetdata.getPrimaryKeys());

		// set the delta context field name when present
		if (objMetdata.getDeltaContextfieldObj() != null) {
			ctxt.setDeltaContextFieldName(objMetdata.getDeltaContextfieldObj().getDeltaContextFieldName());
		}

		SoftDeleteFieldObject sd = objMetdata.getSoftDeleteFieldObj();
		// set the Soft delete information with conflict type.
		if (sd != null) {
			// When a soft delete field exists, its name is set alongside the delta context field
			// name set just above.
			ctxt.setSoftDeleteFieldName(sd.getSoftDeleteFieldName());
			ctxt.setSoftDeleteDeletedValue(sd.getDeletedValue());
			ctxt.setSoftDeleteActiveValue(sd.getActiveValue());

		}

		ctxt.setQueryParams(inputPayloadMetadata.getQueryParamMap());
		return ctxt;
	}

	private static ConflictResolutionResult processJavaCustomConflict(Row clientData, Row serverData,
			ConflictContext conflictCtxt, CustomConflictResolver customConflictObj) {
		ConflictResolutionResult cr = null;
		// Update is the fallback action for every conflict type except
		// client-delete/server-update.
		ActionType defaultAction = ActionType.update;

		// switch call to handle conflicts
		switch (ConflictType.valueOf(conflictCtxt.getConflictType())) {
		case CLIENT_CREATE_SERVER_EXISTS:
			cr = customConflictObj.resolveClientCreateServerExists(clientData.getJsonElement().getAsJsonObject(),
					serverData.getJsonElement().getAsJsonObject(), conflictCtxt);
			// This result is checked twice; the second check below makes no change because it is
			// no longer null.
			cr = validateConflictResult(clientData, cr, defaultAction, conflictCtxt.getConflictType());
			break;
		case CLIENT_UPDATE_SERVER_UPDATE:
			cr = customConflictObj.resolveClientUpdateServerUpdate(clientData.getJsonElement().getAsJsonObject(),
					serverData.getJsonElement().getAsJsonObject(), conflictCtxt);
			break;
		case CLIENT_UPDATE_SERVER_DELETE:
			cr = customConflictObj.resolveClientUpdateServerDelete(clientData.getJsonElement().getAsJsonObject(),
					serverData.getJsonElement().getAsJsonObject(), conflictCtxt);
			break;
		case CLIENT_DELETE_SERVER_UPDATE:
			cr = customConflictObj.resolveClientDeleteServerUpdate(clientData.getJsonElement().getAsJsonObject(),
					serverData.getJsonElement().getAsJsonObject(), conflictCtxt);
			// The default action is "delete" for Delete-Update conflict.
			defaultAction = ActionType.delete;
			break;
		default:
			break;
		}

		// Validate conflict result
		cr = validateConflictResult(clientData, cr, defaultAction, conflictCtxt.getConflictType());

		if (LOGGER.isDebugEnabled()) {
			String action = cr.getActionType() != null ? cr.getActionType().name() : "NoActionSet";
			LOGGER.debug("Custom conflict returned with action [{}] and submittoserver [{}]", action,
					cr.isSubmitToServer());
		}

		return cr;
	}

	/*
	 * Validates the conflictResolutionResult. If it is null, returns a result
	 * with the client data, the given default action and submit to server set.
	 */
	private static ConflictResolutionResult validateConflictResult(Row clientData, ConflictResolutionResult cr,
			ActionType action, String conflictType) {
		if (cr == null) {
			LOGGER.error("For Conflict [{}], No conflictResolutionResult returned for object [{}]", conflictType,
					clientData.getMetadata().getObjectName());
			// A missing result falls back to the client's data with the default action and submit
			// to server set to true, so the client's data wins.
			cr = new ConflictResolutionResult(clientData.getJsonElement().getAsJsonObject(), action, true);
		}
		return cr;
	}

	
	/**
	 * Despite the name, this only throws; it does not log anything itself.
	 */
	private static void logAndThrowError(Row clientData, String conflictName) throws FabricCustomCodeException {
		throw new FabricCustomCodeException(Opstatus.CUSTOM_CODE_CONFLICT_NOT_VALID, conflictName,
				clientData.getMetadata().getObjectName());
	}
	
	private static void logAndThrowCustomCodeNotSupportedError() throws FabricCustomCodeException {
		throw new FabricCustomCodeException(Opstatus.CUSTOM_CODE_NOT_SUPPORTED);
	}

}
