/*
 * Decides, after the backend record for an uploaded row has been fetched, whether the client's
 * create, update or delete conflicts with the server state, and then either runs the row's own
 * processing strategy or hands the case to a conflict resolver. The detector is picked from a
 * shared static map by the row's operation id. It receives the server checksum and a soft-delete
 * verdict derived from the fetched JSON and the object's metadata. The wrapped
 * GetAfterConflictResolver is placed in the context before either branch runs, and it receives
 * every error and failure callback.
 */
package com.solvavo.middleware.objservices.runtime;

import com.google.gson.JsonObject;
import com.wellato.adapter.model.Context;
import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.appservices.servlet.RowUploadHandler;
import com.solvavo.middleware.metrics.MetricsBean;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.solvavo.middleware.objservices.runtime.metadata.SoftDeleteFieldObject;
import com.solvavo.middleware.request.builder.GetAfterConflictResolver;
import com.solvavo.middleware.request.builder.InputPayloadMetadata;
import com.solvavo.middleware.request.builder.Row;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConflictResolvingHandler implements RowUploadHandler {
    private static final Logger LOGGER = LogManager.getLogger(ConflictResolvingHandler.class);

    /* create -> Key , detector -> value*/
    /* update -> key , detector -> value*/
    /* delete -> key , detector -> value*/

    private static final Map<String, ConflictDetector> CONFLICT_DETECTORS = initConflictMap();
    private final Row requestRow;
    private final ConflictResolver conflictResolver;
    private final InputPayloadMetadata inputPayloadMetadata;
    /**
     * Delegate that receives all error and failure callbacks and is exposed to downstream code
     * through the context key "handler".
     */
    private final GetAfterConflictResolver rowUploadHandler;

    public ConflictResolvingHandler(Row requestRow, InputPayloadMetadata inputPayloadMetadata,
                                    ConflictResolver conflictResolver, GetAfterConflictResolver rowUploadHandler) {
        this.requestRow = requestRow;
        this.inputPayloadMetadata = inputPayloadMetadata;
        this.conflictResolver = conflictResolver;
        this.rowUploadHandler = rowUploadHandler;
    }

    /**
     * Chooses one of three detector calls from the fetched record. An empty JSON object means
     * there is no backend record, and an empty checksum is passed. Otherwise the result metadata's
     * checksum is passed, and whether the record is soft deleted picks which method gets it.
     */
    private ConflictHolder conflictDetector(ConflictDetector detector, Row result) {
        JsonObject responseJsonOnGet = result.getJsonElement().getAsJsonObject();
        ConflictHolder conflictHolder = null;
        if (responseJsonOnGet.entrySet().isEmpty()) {
            //Case : Backend Record not found
            conflictHolder = detector.detectIfBackendHasNoRecord("", requestRow);
        } else {
                String serverCheckSum = result.getMetadata().getCheckSum();
                if (checkIfJsonObjectHasSoftDeleteFieldSet(responseJsonOnGet)) {
                    //  Case : Backend Record Found with Soft Delete Field Set

                    conflictHolder = detector.detectIfBackendHasRecordWithSoftDeleteSet(serverCheckSum,
                            requestRow);
                } else {
                    //Case : Backend Record Found  without softDeleteFieldSet
                    conflictHolder = detector.detectIfBackendHasRecord(serverCheckSum, requestRow);
                }
            }
        return conflictHolder;
    }

    /**
     * Routes each conflict type to the matching resolver method, always passing the request row,
     * fetched result, payload metadata, context and the holder's soft-delete flag. Types without a
     * case, including NONE, fall through to default and nothing is resolved.
     */
    private void conflictsResolver(ConflictHolder conflictHolder, Row result, Context context) {
        switch (conflictHolder.getConflictType()){
            case CLIENT_CREATE_SERVER_EXISTS:
                conflictResolver.resolveClientCreateServerExists(requestRow, result, inputPayloadMetadata, context,
                        conflictHolder.isBackendRecordSoftDeleted());
                break;
            case CLIENT_UPDATE_SERVER_UPDATE:
                conflictResolver.resolveClientUpdateServerUpdate(requestRow, result
                        , inputPayloadMetadata, context
                        , conflictHolder.isBackendRecordSoftDeleted());
                break;
            case CLIENT_UPDATE_SERVER_DELETE:
                conflictResolver.resolveClientUpdateServerDelete(requestRow, result
                        , inputPayloadMetadata, context
                        , conflictHolder.isBackendRecordSoftDeleted());
                break;
            case CLIENT_DELETE_SERVER_UPDATE:
                conflictResolver.resolveClientDeleteServerUpdate(requestRow, result
                        , inputPayloadMetadata, context
                        ,conflictHolder.isBackendRecordSoftDeleted());
                break;
            case CLIENT_DELETE_SERVER_DELETE:
                conflictResolver.resolveClientDeleteServerDelete(requestRow, result,
                        inputPayloadMetadata, context
                        , conflictHolder.isBackendRecordSoftDeleted());
                break;
            default:
                //do nothing
                break;
        }
    }

    /**
     * Checks whether the backend record has the object's soft delete field set to a deleted value.
     * */
    protected boolean checkIfJsonObjectHasSoftDeleteFieldSet(JsonObject resultJson) {
            // Soft-delete configuration is read from the request row's metadata, not from the
            // fetched result. Without a configured soft delete field every record counts as not
            // deleted.
            ObjectMetadata objMetadata = requestRow.getMetadata().getObjectMetadata();
            SoftDeleteFieldObject softDeleteObject = objMetadata.getSoftDeleteFieldObj();
            if (softDeleteObject != null) {
                String softDeleteField = softDeleteObject.getSoftDeleteFieldName();
                // A backend record that lacks the field, or holds null in it, is treated as not deleted.
                return resultJson.has(softDeleteField) && !resultJson.get(softDeleteField).isJsonNull()
                        && isRowDeleted(softDeleteObject, resultJson.get(softDeleteField).getAsString());

            }

        return false;
    }

    /**
     * With a deleted value configured, the row is deleted only when the field equals it, e.g.
     * deleted value "true" and field "true" gives deleted. Otherwise it is deleted whenever the
     * field differs from the active value, e.g. active value "1" and field "0" gives deleted.
     */
    protected boolean isRowDeleted(SoftDeleteFieldObject softDeleteObject,String softDeleteFieldValue){
        return softDeleteObject.getDeletedValue() != null ?
                softDeleteObject.getDeletedValue().equals(softDeleteFieldValue) :
                !softDeleteObject.getActiveValue().equals(softDeleteFieldValue);

    }


    @Override
    public void onSuccess(HttpServletRequest request, HttpServletResponse response, Row result, Context context) {
        try {
            // Operation ids are matched against the string forms of OperationEnum create, update
            // and delete.
            ConflictDetector detector = CONFLICT_DETECTORS.get(requestRow.getMetadata().getOperationId());
            ConflictHolder conflictHolder = conflictDetector(detector, result);
            // Set before branching so that both the strategy and the resolver run with the
            // delegate available in the context.
            context.put("handler", rowUploadHandler);
            if(ConflictType.NONE == conflictHolder.getConflictType()){
                LOGGER.debug("no conflict");
                requestRow.getStrategy().process(requestRow, inputPayloadMetadata, context);
            } else {
                LOGGER.debug("conflict has occured");
                // Each detected conflict adds one to the "cnfcnt" counter on the metrics bean
                // stored as a request attribute.
                MetricsBean metricsBean = (MetricsBean) request.getAttribute("metricsBean");
                metricsBean.incrementParamValue("cnfcnt", 1L);
                conflictsResolver(conflictHolder, result, context);
            }
        } catch (Exception ex) {
            // Any exception from detection, strategy processing or resolution is logged and
            // reported through the delegate's onError rather than propagated to the caller.
            LOGGER.error("Error while resolving conflicts", ex);
            rowUploadHandler.onError(request, response, ex, context);
        }
    }

    /**
     * Errors and failures of the fetch itself skip conflict detection entirely and go straight to
     * the delegate.
     */
    @Override
    public void onError(HttpServletRequest request, HttpServletResponse response, Exception exception, Context context) {
        rowUploadHandler.onError(request, response, exception, context);
    }

    @Override
    public void onFailure(HttpServletRequest request, HttpServletResponse response, Row result, Context context) {
        rowUploadHandler.onFailure(request, response, result, context);
    }
    /**
     * Builds the single map shared by every instance, holding one detector per operation, so all
     * rows of a given operation reuse the same detector object.
     */
    private static Map<String, ConflictDetector> initConflictMap() {
        Map<String, ConflictDetector> map = new HashMap<>();
        map.put(OperationEnum.create.toString(), new CreateConflictDetector());
        map.put(OperationEnum.update.toString(), new UpdateConflictDetector());
        map.put(OperationEnum.delete.toString(), new DeleteConflictDetector());
        return map;
    }
}
