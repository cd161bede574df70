/*
 * Handles the after-processing step for update requests and reuses most of the create strategy it
 * extends. afterProcessing takes the object name from the input row and passes the row's own
 * primary key to processHierarchy. That method looks up the object's metadata and the hierarchy
 * entry for the row's action, updates the checksum in the response row using that key, and then
 * processes child records with that hierarchy entry.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.JsonObject;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.objservices.metadata.SupportedObjectDto;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.solvavo.middleware.objservices.runtime.request.PrimaryKey;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;

public class UpdateOperationStrategy extends CreateOperationStrategy {

    private static final Logger LOGGER = Logger.getLogger(UpdateOperationStrategy.class);

    @Override
    public void afterProcessing(Row inputRow, Row responseRow, InputPayloadMetadata inputPayloadMetadata,
            ApplicationMetadata appMetadata) {
        LOGGER.D().debugLog(Logger.T, " Inside afterProcessing()");
        // The input row's primary key is passed along so the checksum is tied to the key the
        // client sent.
        final String objectName=getObjectName(inputRow);
        processHierarchy(inputRow, inputRow.getMetadata().getPrimaryKey(), responseRow, objectName, inputPayloadMetadata, appMetadata);
    }

    @Override
    public void processHierarchy(Row inputRow,PrimaryKey requestPrimeryKey, Row responseRow, String objectName,
            InputPayloadMetadata inputPayloadMetadata, ApplicationMetadata appMetadata) {  
        JsonObject responseJson = responseRow.getJsonElement().getAsJsonObject();
        ObjectMetadata objectMetadata = appMetadata.getObjectMetadata(objectName);
        // The hierarchy is looked up by the row's action, so each action can have its own child
        // structure.
        SupportedObjectDto supportedObjectDto = objectMetadata.getSupportedObjectHierarchy().get(inputRow.getMetadata().getAction());
        // The checksum is updated before the child records are processed.
        RowUtil.updateChecksumInResponseRowWithPrimeryKey(objectMetadata.getName(),requestPrimeryKey,responseRow,inputPayloadMetadata);
        processChildHierarchy(inputRow, inputPayloadMetadata,responseJson, appMetadata, supportedObjectDto);
    }
}
