package com.solvavo.middleware.objservices.runtime;

import com.wellato.adapter.model.Context;
import com.solvavo.middleware.request.builder.InputPayloadMetadata;
import com.solvavo.middleware.request.builder.Row;

/**
 * This interface is used to handle conflict resolving depending on the
 * policy used for an object
 */
public interface ConflictResolver {

    /**
     * this method is fired when conflict occurs on create operation
     *
     * @param request client Row
     * @param backendRow type Row
     * @param inputPayloadMetadata
     * @param connContext
     */
    void resolveClientCreateServerExists(Row request, Row backendRow, InputPayloadMetadata inputPayloadMetadata, Context connContext, boolean isBackendRecordDeleted);

    /**
     * this method is fired when conflict occurs on update operation
     *
     * @param request  client Row
     * @param backendRow type Row
     * @param inputPayloadMetadata
     * @param connContext
     * @param backendRecordDeleted
     */
    void resolveClientUpdateServerUpdate(Row request, Row backendRow, InputPayloadMetadata inputPayloadMetadata, Context connContext, boolean backendRecordDeleted);

    /**
     * this method is fired when conflict occurs, the record is modified in client and deleted in server (update / delete)
     *
     * @param request  client Row
     * @param backendRow type Row
     */
    void resolveClientUpdateServerDelete(Row request, Row backendRow, InputPayloadMetadata inputPayloadMetadata, Context connContext, boolean backendRecordDeleted);


    /**
     * this method is fired when conflict occurs, and the record is deleted in the client but other fields are modified in server
     *
     * @param request  client Row
     * @param backendRow type Row
     */
    void resolveClientDeleteServerUpdate(Row request, Row backendRow, InputPayloadMetadata inputPayloadMetadata, Context connContext, boolean backendRecordDeleted);

    /**
     * this method is fired when conflict occurs, the record is deleted from client as well as server
     *
     * @param request  client Row
     * @param backendRow type Row
     */
    void resolveClientDeleteServerDelete(Row request, Row backendRow, InputPayloadMetadata inputPayloadMetadata, Context connContext, boolean backendRecordDeleted);
}
