/*
 * Handles updates the same way as creates except after processing, where the request row's object
 * name and primary key, together with the payload metadata, are handed to RowUtil to set into the
 * response row.
 */
package com.solvavo.middleware.request.builder;

import com.solvavo.middleware.objservices.runtime.request.PrimaryKey;

import org.apache.log4j.Logger;

public class UpdateOperationStrategy extends CreateOperationStrategy {
    private static final Logger LOGGER = Logger.getLogger(UpdateOperationStrategy.class);

    @Override
    public void afterProcessing(Row inputRow, Row responseRow, InputPayloadMetadata inputPayloadMetadata) {
	LOGGER.debug( " Inside afterProcessing()");
	String objectName = inputRow.getMetadata().getObjectName();
	PrimaryKey requestPrimeryKey = inputRow.getMetadata().getPrimaryKey();
	RowUtil.setResponseRowWithPrimeryKey(objectName, requestPrimeryKey, responseRow, inputPayloadMetadata);
    }


}
