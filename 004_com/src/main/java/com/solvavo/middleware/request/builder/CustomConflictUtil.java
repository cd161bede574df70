/*
 * Resolves a sync conflict between a client row and a server row by loading a resolver class named
 * in the object's parameters and calling its method for the given conflict type. resolveConflict
 * reads the class name and loads an instance for the app and jar module. It builds a
 * ConflictContext from the client row's metadata and passes both rows' JSON objects to the
 * resolver. A blank class name, or an instance that is not a CustomConflictResolver, ends in a
 * FabricCustomCodeException. A null result from the resolver is replaced by a default result built
 * from the client record.
 */
package com.solvavo.middleware.request.builder;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.appservices.common.constants.ObjectParamEnum;
import com.solvavo.middleware.appservices.custom.processors.exception.FabricCustomCodeException;
import com.solvavo.middleware.classloader.ClassLoaderProperties;
import com.solvavo.middleware.classloader.ClassLoaderUtils;
import com.solvavo.middleware.common.ActionType;
import com.solvavo.middleware.customconflict.ConflictContext;
import com.solvavo.middleware.customconflict.ConflictResolutionResult;
import com.solvavo.middleware.customconflict.CustomConflictResolver;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.objservices.runtime.ConflictType;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.solvavo.middleware.objservices.runtime.metadata.SoftDeleteFieldObject;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds only static helpers; the private constructor at the end prevents instances.
 */
public final class CustomConflictUtil {
    private static final Logger LOGGER = Logger.getLogger(CustomConflictUtil.class);
    
    /**
     * The client row supplies the object metadata, the config params, the app id and the jar
     * module. The server row contributes only its JSON and its action. logAndThrowError always
     * throws, so the trailing return null is never reached and only satisfies the declared return
     * type.
     */
    public static ConflictResolutionResult resolveConflict(Row clientRow, Row serverRow,
            InputPayloadMetadata inputPayloadMetadata,  boolean isSoftDeleted, ConflictType conflictType) throws ConnectorException, FabricCustomCodeException {
        LOGGER.D().debugLog(Logger.T, "CustomConflictProcessor Called");

        Map<String, String> configParams = clientRow.getMetadata().getObjectMetadata().getObjectParamMap();

        // A null, empty or whitespace-only value fails isNotBlank, so the call goes to the error
        // branch.
        String conflictName = configParams.get(ObjectParamEnum.conflict_policy_class.name());

        if (StringUtils.isNotBlank(conflictName)) {
            String jarModule = getJarModuleName(clientRow);
            // The instance is looked up by the app id from the row metadata's app version, the
            // resolved jar module and the class name.
            Object customConflictObj = ClassLoaderUtils.getCustomClassInstance(clientRow.getMetadata().getAppVersion().getAppId(), jarModule, conflictName);

            // instanceof is false for null as well, so a lookup that yields no instance also ends
            // in the error.
            if (customConflictObj instanceof CustomConflictResolver) {
                ConflictContext conflictCtxt = getConflictContext(clientRow, serverRow, inputPayloadMetadata, isSoftDeleted, conflictType);

                LOGGER.D().debugLog(Logger.T, "Processing custom conflict: {}", conflictName);
                return processJavaCustomConflict(clientRow, serverRow, conflictCtxt, (CustomConflictResolver) customConflictObj);
            } else {
                logAndThrowError(clientRow, conflictName);
            }
        } else {
            logAndThrowError(clientRow, conflictName);
        }
        return null;
    }

    /**
     * The service id and version come from the object's app metadata, not from the row's own app
     * version. The delta-context and soft-delete fields are set only when the object defines them,
     * and stay unset otherwise. inputPayloadMetadata must be non-null because its query params are
     * read.
     */
    public static ConflictContext getConflictContext(Row requestRow, Row responseRow,
            InputPayloadMetadata inputPayloadMetadata, boolean isSoftDeleted, ConflictType conflictType) {
        ConflictContext ctxt = new ConflictContext();
        ObjectMetadata objMetdata = requestRow.getMetadata().getObjectMetadata();
        AppVersion appver = objMetdata.getAppMetadata().getApplicationVersion();
        ctxt.setServiceId(appver.getAppId());
        ctxt.setVersion(appver.getVersion());

        ctxt.setServerDataSoftDeleted(isSoftDeleted);

        // The enum is stored by name; processJavaCustomConflict turns it back with valueOf, so
        // this name must round-trip.
        ctxt.setConflictType(conflictType.name());
        // Each side's action comes from its own row metadata, so the resolver can see both the
        // client and the server action.
        ctxt.setClientAction(ActionType.getActionType(requestRow.getMetadata().getAction()));
        ctxt.setServerAction(ActionType.getActionType(responseRow.getMetadata().getAction()));

        ctxt.setObjectId(objMetdata.getName());
        ctxt.setOffline(objMetdata.isOffline());

        // Only the field names, the key set of the field metadata map, are exposed to the
        // resolver.
        ctxt.setFields(objMetdata.getFieldMetadataMap().keySet());
        ctxt.setPrimaryKeys(objMetdata.getPrimaryKeys());

        if (objMetdata.getDeltaContextfieldObj() != null) {
            ctxt.setDeltaContextFieldName(objMetdata.getDeltaContextfieldObj().getDeltaContextFieldName());
        }
        // When a soft delete field exists, its name is set alongside the delta context field name
        // set just above.
        SoftDeleteFieldObject sd = objMetdata.getSoftDeleteFieldObj();
        if (sd != null) {

            ctxt.setSoftDeleteFieldName(sd.getSoftDeleteFieldName());
            ctxt.setSoftDeleteDeletedValue(sd.getDeletedValue());
            ctxt.setSoftDeleteActiveValue(sd.getActiveValue());
        }

        ctxt.setQueryParams(inputPayloadMetadata.getQueryParamMap());

        return ctxt;

    }

    /**
     * The default action is update, and delete only for CLIENT_DELETE_SERVER_UPDATE. It is used
     * only if the resolver returns null. Both rows must hold JSON objects, because getAsJsonObject
     * throws for any other element.
     */
    private static ConflictResolutionResult processJavaCustomConflict(Row clientData, Row serverData, ConflictContext conflictCtxt,
            CustomConflictResolver customConflictObj) {
        ConflictResolutionResult cr = null;
        ActionType defaultAction = ActionType.update;
        switch (ConflictType.valueOf(conflictCtxt.getConflictType())) {
        case CLIENT_CREATE_SERVER_EXISTS:
            cr = customConflictObj.resolveClientCreateServerExists(clientData.getJsonElement().getAsJsonObject(),
                    serverData.getJsonElement().getAsJsonObject(), conflictCtxt);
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
            // This is set after the resolver call. For example, if the resolver returns null here,
            // the fallback result carries the client JSON with action delete.
            defaultAction = ActionType.delete;
            break;

        // Any other conflict type never reaches the resolver; cr stays null and becomes the
        // default update result.
        default:
            break;
        }
        cr = validateConflictResult(clientData, cr, defaultAction, conflictCtxt.getConflictType());
        // A non-null result with no action type is returned unchanged; "NoActionSet" is only the
        // text used in the log.
        String action = (cr.getActionType() != null) ? cr.getActionType().name() : "NoActionSet";
        LOGGER.D().debugLog(Logger.T, "Custom conflict returned with action [{}] and submittoserver [{}]", action, cr.isSubmitToServer());
        return cr;

    }

    /**
     * When the app metadata names no jar module (blank), the module falls back to
     * ClassLoaderProperties' default module name.
     */
    private static String getJarModuleName(Row clientData) {
        String jarModule = clientData.getMetadata().getObjectMetadata().getAppMetadata().getJarModuleName();
        if (StringUtils.isBlank(jarModule)) {
            jarModule = ClassLoaderProperties.DEFAULT_MODULE_NAME.getName();
        }

        LOGGER.D().debugLog(Logger.T, "Associated jar module for the object [{}] is : [{}]", clientData.getMetadata().getObjectName(), jarModule);

        return jarModule;
    }

    /**
     * Only a null result is replaced; any non-null result is returned as given, without checking
     * its action or payload.
     */
    private static ConflictResolutionResult validateConflictResult(Row clientData, ConflictResolutionResult cr,
            ActionType action, String conflictType) {
        // No result from the resolver: fall back to the default action and submit the client record
        if (cr == null) {
            LOGGER.E().errorLog(Logger.T, "For Conflict [{}], No conflictResolutionResult returned for object [{}]", conflictType,
                    clientData.getMetadata().getObjectName());
            cr = new ConflictResolutionResult(clientData.getJsonElement().getAsJsonObject(), action, true);
        }

        return cr;
    }

    /**
     * Despite its name, this does not log; it always throws with the conflict class name (possibly
     * null) and the object name.
     */
    private static void logAndThrowError(Row clientData, String conflictName) throws FabricCustomCodeException {
        throw new FabricCustomCodeException(Opstatus.CUSTOM_CODE_CONFLICT_NOT_VALID, conflictName,
                clientData.getMetadata().getObjectName());
    }

    private CustomConflictUtil() {
    }
}
