/*
 * Checks a client row for conflicts once the backend's current copy of the record has been
 * fetched. onSuccess picks a ConflictDetector by the row's operation id from a static map, and
 * conflictDetector classifies the fetched record as missing, soft deleted or present. A NONE
 * result sends the row on to its strategy's process method. Any other result goes to the matching
 * ConflictResolver method. Errors and failures pass straight to the wrapped
 * GetAfterConflictResolver.
 */
package com.solvavo.middleware.objservices.runtime;

import com.google.gson.JsonObject;
import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.appservices.servlet.RowUploadHandler;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.solvavo.middleware.objservices.runtime.metadata.SoftDeleteFieldObject;
import com.solvavo.middleware.request.builder.GetAfterConflictResolver;
import com.solvavo.middleware.request.builder.InputPayloadMetadata;
import com.solvavo.middleware.request.builder.Row;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;

public class ConflictResolvingHandler implements RowUploadHandler {

    private final static Logger LOGGER = Logger.getLogger(ConflictResolvingHandler.class);
    private final Row requestRow;
    private final ConflictResolver conflictResolver;
    private final InputPayloadMetadata inputPayloadMetadata;
    /**
     * Shared by all instances and filled once in the static block, keyed by OperationEnum names;
     * an operation id other than create, update or delete gets null here.
     */
    private static final Map<String, ConflictDetector> conflictDetectorMap = new HashMap<String, ConflictDetector>();
    /**
     * Downstream handler that receives errors and failures and is handed on to the strategy or
     * resolver to continue after conflict handling.
     */
    private final GetAfterConflictResolver rowUploadHandler;
    static {
        conflictDetectorMap.put(OperationEnum.create.toString(), new CreateConflictDetector());
        conflictDetectorMap.put(OperationEnum.update.toString(), new UpdateConflictDetector());
        conflictDetectorMap.put(OperationEnum.delete.toString(), new DeleteConflictDetector());
    }

    public ConflictResolvingHandler(Row row, InputPayloadMetadata inputPayloadMetadata,
            ConflictResolver conflictResolver, GetAfterConflictResolver rowUploadHandler) {
        requestRow = row;
        this.inputPayloadMetadata = inputPayloadMetadata;
        this.conflictResolver = conflictResolver;
        this.rowUploadHandler = rowUploadHandler;

    }

    private ConflictHolder conflictDetector(ConflictDetector conflictDetector, Row row) throws JSONException {
        // row holds the backend's fetched record; its JSON must be an object, or Gson's
        // getAsJsonObject throws.
        JsonObject responseJsonOnGet = row.getJsonElement().getAsJsonObject();
        ConflictHolder conflictHolder = null;
        // Absence is judged by serialized text, so only an object with no members counts as no
        // record; the Create and Delete detectors ignore the empty checksum passed here.
        if (responseJsonOnGet.toString().equals("{}")) {
            conflictHolder = conflictDetector.detectIfBackendHasNoRecord("", this.requestRow);
        } else {
            // A present record must carry _metadata.checksum; if either member is missing, get
            // returns null and the call throws, which onSuccess reports through onError.
            String backends_checksum = responseJsonOnGet.get("_metadata").getAsJsonObject().get("checksum")
                    .getAsString();
            /**
             * If backend has softdeleted record.
             */
            if (this.checkIfJsonObjectHasSoftDeleteFieldSet(responseJsonOnGet)) {
                // Soft delete is tested first, so a soft-deleted record never reaches
                // detectIfBackendHasRecord.
                conflictHolder = conflictDetector.detectIfBackendHasRecordWithSoftDeleteSet(backends_checksum,
                        this.requestRow);
            } else {
                /**
                 * If backend has record
                 */
                conflictHolder = conflictDetector.detectIfBackendHasRecord(backends_checksum, this.requestRow);
            }
        }
        return conflictHolder;
    }

    @Override
    public void onError(HttpServletRequest request, HttpServletResponse response, Exception exception) {
        rowUploadHandler.onError(request, response, exception);

    }

    /**
     * Matches by enum name, ignoring case. The four named types reach their own resolver methods,
     * and every other type falls through to resolveClientDeleteServerNotExists,
     * CLIENT_DELETE_SERVER_DELETE included. NONE never arrives because onSuccess handles it first.
     */
    private void conflictsResolver(ConflictResolver conflictResolver, ConflictHolder conflictHolder, Row row) {
        if (ConflictType.CLIENT_CREATE_SERVER_EXISTS.name().equalsIgnoreCase(conflictHolder.getConflictType().name())) {
            conflictResolver.resolveClientCreateServerExists(this.requestRow, row, this.inputPayloadMetadata,
                    rowUploadHandler, conflictHolder.isBackendRecordSoftDeleted());
        } else if (ConflictType.CLIENT_UPDATE_SERVER_UPDATE.name().equalsIgnoreCase(
                conflictHolder.getConflictType().name())) {
            conflictResolver.resolveClientUpdateServerUpdate(this.requestRow, row, this.inputPayloadMetadata,
                    rowUploadHandler, conflictHolder.isBackendRecordSoftDeleted());
        } else if (ConflictType.CLIENT_UPDATE_SERVER_DELETE.name().equalsIgnoreCase(
                conflictHolder.getConflictType().name())) {
            conflictResolver.resolveClientUpdateServerDelete(this.requestRow, row, this.inputPayloadMetadata,
                    rowUploadHandler, conflictHolder.isBackendRecordSoftDeleted());
        } else if (ConflictType.CLIENT_DELETE_SERVER_UPDATE.name().equalsIgnoreCase(
                conflictHolder.getConflictType().name())) {
            conflictResolver.resolveClientDeleteServerUpdate(this.requestRow, row, this.inputPayloadMetadata,
                    rowUploadHandler, conflictHolder.isBackendRecordSoftDeleted());
        } else {
            conflictResolver.resolveClientDeleteServerNotExists(this.requestRow, row, this.inputPayloadMetadata,
                    rowUploadHandler, conflictHolder.isBackendRecordSoftDeleted());
        }

    }

    /**
     * Uses the soft-delete settings of the client row's object, not the fetched row. Returns true
     * only when the record has that field and its string value equals the configured deleted
     * value; with deleted value "true", {"flag":"true"} gives true, while {"flag":"false"} or a
     * missing field gives false.
     */
    protected boolean checkIfJsonObjectHasSoftDeleteFieldSet(JsonObject resultJson) throws JSONException {
        ObjectMetadata objMetadata = requestRow.getMetadata().getObjectMetadata();
        SoftDeleteFieldObject softDeleteObject = objMetadata.getSoftDeleteFieldObj();
        String softDeleteField = softDeleteObject.getSoftDeleteFieldName();

        if (resultJson.has(softDeleteField)) {
            if (softDeleteObject.getDeletedValue().equals(resultJson.get(softDeleteField).getAsString())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onSuccess(HttpServletRequest request, HttpServletResponse response, Row row) {
        try {
            // The detector is chosen by the client row's operation; the fetched row is only
            // classified.
            ConflictDetector conflictDetector = conflictDetectorMap.get(this.requestRow.getMetadata().getOperationId());
            ConflictHolder conflictHolder = conflictDetector(conflictDetector, row);
            if (ConflictType.NONE.name().equalsIgnoreCase(conflictHolder.getConflictType().name())) {
                // With no conflict, the client row continues through its own strategy with the
                // same payload metadata and downstream handler.
                this.requestRow.getStrategy().process(this.requestRow, this.inputPayloadMetadata, this.rowUploadHandler);
            } else {
                conflictsResolver(conflictResolver, conflictHolder, row);
            }
        } catch (Exception exp) {
            // Any exception while detecting or resolving, such as a null detector or a missing
            // checksum, is logged and turned into an onError call with this call's request and
            // response.
            LOGGER.error("Error while resolving conflicts", exp);
            rowUploadHandler.onError(request, response, exp);
        }

    }

    @Override
    public void onFailure(HttpServletRequest request, HttpServletResponse response, Row row) {
        // A failed fetch skips conflict checks entirely.
        rowUploadHandler.onFailure(request, response, row);
    }

}
