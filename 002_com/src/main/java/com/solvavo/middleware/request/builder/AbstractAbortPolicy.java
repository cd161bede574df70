/*
 * Base for abort policies, giving subclasses two helpers that register a failed request row in the
 * shared ObjectServiceResponseData. The row can be indexed under its foreign key values for each
 * parent-child relationship, or under its primary key. Both helpers only read the row's metadata
 * and pass it on; the storage itself lives in ObjectServiceResponseData.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.JsonArray;
import com.solvavo.middleware.objservices.runtime.metadata.ParentChildType;
import com.solvavo.middleware.objservices.runtime.request.PrimaryKey;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractAbortPolicy implements AbortPolicy {
    private static final Logger LOGGER = LogManager.getLogger(AbstractAbortPolicy.class);

    /**
     * Stores the row once per parent-child relationship of its object, keyed by object name,
     * relationship name and that relationship's foreign key values. An object with two
     * relationships gives two entries; an empty relationship list stores nothing.
     */
    protected void markParentAsFailedWithRelations(ObjectServiceResponseData objectServiceResponseData, Row requestRow) {
        LOGGER.debug("Entered into markParentAsFailedWithRelations().");
        RowMetadata metadata = requestRow.getMetadata();
        String objectName = metadata.getObjectName();
        List<ParentChildType> parentChildList = metadata.getObjectMetadata().getParentChildList();
        for (ParentChildType parentChildType : parentChildList) {
            String relationshipName = parentChildType.getRelationshipName();
            JsonArray fkValues = metadata.getFkValues(relationshipName);
            objectServiceResponseData.putFailedRowListByObjNameRelationshipNameInputFk(objectName, relationshipName, fkValues, requestRow);
        }
    }

    /**
     * Stores the row under its object name and primary key as held in its metadata.
     */
    protected void updateCurrentRowFailureWithPk(ObjectServiceResponseData objectServiceResponseData, Row requestRow) {
        LOGGER.debug("Entered into updateCurrentRowFailureWithPk().");
        RowMetadata metadata = requestRow.getMetadata();
        String objectName = metadata.getObjectName();
        PrimaryKey primaryKey = metadata.getPrimaryKey();
        objectServiceResponseData.putFailedRowListWithObjNameInputPk(objectName, primaryKey, requestRow);
    }

}
