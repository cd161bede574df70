/*
 * Handles the conflict cases a detector reports, one method per case. ConflictResolvingHandler
 * calls exactly one per conflicting row and passes the client's input row, the backend's result
 * row, the payload metadata, the handler to continue with, and whether the backend record is soft
 * deleted.
 */
package com.solvavo.middleware.objservices.runtime;

import com.solvavo.middleware.request.builder.GetAfterConflictResolver;
import com.solvavo.middleware.request.builder.InputPayloadMetadata;
import com.solvavo.middleware.request.builder.Row;

public interface ConflictResolver {
    
    void resolveClientCreateServerExists(Row inputRow, Row resultRow, InputPayloadMetadata inputPayloadMetadata, GetAfterConflictResolver rowUploadHandler, boolean isBackendRecordSoftDeleted);

    void resolveClientUpdateServerUpdate(Row inputRow, Row resultRow, InputPayloadMetadata inputPayloadMetadata, GetAfterConflictResolver rowUploadHandler, boolean isBackendRecordSoftDeleted);

    void resolveClientUpdateServerDelete(Row inputRow, Row resultRow, InputPayloadMetadata inputPayloadMetadata, GetAfterConflictResolver rowUploadHandler, boolean isBackendRecordSoftDeleted);

    void resolveClientDeleteServerUpdate(Row inputRow, Row resultRow, InputPayloadMetadata inputPayloadMetadata, GetAfterConflictResolver rowUploadHandler, boolean isBackendRecordSoftDeleted);

    /**
     * Also receives every conflict type the handler does not match by name, such as
     * CLIENT_DELETE_SERVER_DELETE.
     */
    void resolveClientDeleteServerNotExists(Row inputRow, Row resultRow, InputPayloadMetadata inputPayloadMetadata, GetAfterConflictResolver rowUploadHandler, boolean isBackendRecordSoftDeleted);
   
    
}
