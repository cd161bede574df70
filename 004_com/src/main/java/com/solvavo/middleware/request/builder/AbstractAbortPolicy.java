/*
 * Provides helpers that abort policies use to register a failed request row in the response data.
 * One helper files the row under each parent-child relationship of its object, keyed by object
 * name, relationship name and the row's foreign-key values for that relationship. The other files
 * the row under its object name and primary key.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.JsonArray;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.objservices.runtime.metadata.ParentChildType;
import com.solvavo.middleware.objservices.runtime.request.PrimaryKey;

import java.util.List;

public abstract class AbstractAbortPolicy implements AbortPolicy {
    private static final Logger LOGGER = Logger.getLogger(AbstractAbortPolicy.class);

    protected void markParentAsFailedWithRelations(ObjectServiceResponseData objectServiceResponseData,
            Row requestRow) {
        LOGGER.D()
            .debugLog(Logger.T, "Entered into markParentAsFailedWithRelations().");
        final RowMetadata requestRowMetadata = requestRow.getMetadata();
        String objectName = requestRowMetadata.getObjectName();
        List<ParentChildType> parentChildTypeList = requestRowMetadata.getObjectMetadata()
            .getParentChildList();
        // With an empty relationship list the row is not filed at all. With several relationships
        // the same row is filed once for each of them.
        for (ParentChildType parentChildType : parentChildTypeList) {
            String relationshipName = parentChildType.getRelationshipName();
            JsonArray inputFKForRelation = requestRowMetadata.getFkValues(relationshipName);
            objectServiceResponseData.putFailedRowListByObjNameRelationshipNameInputFk(objectName, relationshipName,
                inputFKForRelation, requestRow);
        }
    }

    protected void updateCurrentRowFailureWithPk(ObjectServiceResponseData objectServiceResponseData,
            Row requestRow) {
        LOGGER.D()
            .debugLog(Logger.T, "Entered into updateCurrentRowFailureWithPk().");
        RowMetadata rowMetadata = requestRow.getMetadata();
        String objectName = rowMetadata.getObjectName();
        PrimaryKey primaryKey = rowMetadata.getPrimaryKey();
        objectServiceResponseData.putFailedRowListWithObjNameInputPk(objectName, primaryKey, requestRow);
    }
}
