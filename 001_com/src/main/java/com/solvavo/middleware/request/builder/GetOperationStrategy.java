/*
 * Operation hooks for the get action that change nothing: beforeProcessing and processHierarchy
 * have empty bodies, and afterProcessing only writes a debug log line, so these steps leave rows
 * and metadata untouched.
 */
package com.solvavo.middleware.request.builder;

import com.solvavo.middleware.objservices.runtime.request.PrimaryKey;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;

import org.apache.log4j.Logger;

public class GetOperationStrategy extends AbstractOperationStrategy {
    private static final Logger LOGGER = Logger.getLogger(GetOperationStrategy.class);
    @Override
    public void beforeProcessing(Row inputRow, InputPayloadMetadata inputPayloadMetadata, ApplicationMetadata appMetadata) {

    }

    @Override
    public void afterProcessing(Row inputRow, Row responseRow,
            InputPayloadMetadata inputPayloadMetadata, ApplicationMetadata appMetadata) {
        LOGGER.debug(" Inside afterProcessing()");

    }

    @Override
    public void processHierarchy(Row requestRow, PrimaryKey requestPrimaryKey, Row responseRow,
            String objectName, InputPayloadMetadata inputPayloadMetadata, ApplicationMetadata appMetadata) {

    }

}
