/*
 * Declares four per-row callbacks. beforeProcessing and afterProcessing take application metadata,
 * and afterProcessing also takes the response row. process takes the adapter Context, and
 * processHierarchy takes a parent row, a child primary key, a relation row and its name.
 */
package com.solvavo.middleware.request.builder;

import com.wellato.adapter.model.Context;
import com.solvavo.middleware.objservices.runtime.request.PrimaryKey;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;

public interface OperationStrategy {
    void process(Row inputRow, InputPayloadMetadata inputPayloadMetadata,Context context);
    void beforeProcessing(Row inputRow, InputPayloadMetadata inputPayloadMetadata,
                     ApplicationMetadata applicationMetadata);
    void afterProcessing(Row inputRow, Row responseRow, InputPayloadMetadata inputPayloadMetadata,
                     ApplicationMetadata applicationMetadata);
    void processHierarchy(Row parenRow, PrimaryKey childRowPrimaryKey, Row relationRow,
            String relationName, InputPayloadMetadata inputPayloadMetadata,
            ApplicationMetadata applicationMetadata);
}
