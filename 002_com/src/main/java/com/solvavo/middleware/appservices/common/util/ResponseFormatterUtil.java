package com.solvavo.middleware.appservices.common.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solvavo.middleware.appservices.common.dataaccess.exception.DataAccessException;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.solvavo.middleware.objservices.runtime.metadata.ParentChildType;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for formatting the object service response.
 *
 */
public final class ResponseFormatterUtil {

    /**
     * Convenience overload with no request JSON: an empty one, so offline objects report no
     * changed keys.
     */
    public static JsonObject insertPk(JsonObject inputJson, ObjectMetadata objectMetaData,
            ApplicationMetadata appMetadata) throws DataAccessException {
        return insertPk(inputJson, objectMetaData, appMetadata, new JsonObject());
    }

    /**
     * This method retrieves metadata from inputJson like PK. And inserts into outputJson Object.
     *
     * @param responseJson   Input
     * @param objectMetaData Object metadata
     * @return JsonObject with the primary keys
     * @throws DataAccessException
     */
    public static JsonObject insertPk(JsonObject responseJson, ObjectMetadata objectMetaData,
            ApplicationMetadata appMetadata, JsonObject requestedJson) throws DataAccessException {

        JsonObject outputJson = new JsonObject();
        List<String> primaryKeys = objectMetaData.getPrimaryKeys();
        List<String> clientSidePKList = new ArrayList<>();

        // Objects without primary keys return the response unchanged, and child records are
        // skipped too.
        if (primaryKeys == null || primaryKeys.isEmpty()) {
            return responseJson;
        }
        if (objectMetaData.isOffline()) {

            // Offline objects keep the full response and add "_"-prefixed client keys wherever the
            // server changed a key value.
            outputJson = processChangedColumnValues(responseJson, outputJson, primaryKeys, requestedJson, clientSidePKList);
        } else {

            // Online objects are cut down to their key fields, unless some key is missing.
            outputJson = insertAllPrimaryKeys(responseJson, outputJson, primaryKeys);
        }
        //Insert Primary key in the parent child response
        insertPkForChildElements(responseJson, objectMetaData, appMetadata, requestedJson, outputJson, clientSidePKList);
        return outputJson;
    }

    private static JsonObject insertAllPrimaryKeys(JsonObject inputJson, JsonObject outputJson, List<String> primaryKeys) {
        for (String primaryKey : primaryKeys) {
            if (inputJson.has(primaryKey)) {
                outputJson.add(primaryKey, inputJson.get(primaryKey));
            } else {
                // One missing key discards the keys gathered so far and returns the whole input in
                // their place.
                outputJson = inputJson;
                break;
            }
        }
        return outputJson;
    }

    private static JsonObject processChangedColumnValues(JsonObject responseJson, JsonObject outputJson,
            List<String> primaryKeys, JsonObject requestedJson, List<String> clientSidePKList) {
        // Makes the changes on responseJson itself, not on a copy.
        outputJson = responseJson;
        for (String primaryKey : primaryKeys) {
            if (responseJson.has(primaryKey) && requestedJson.has(primaryKey) && !responseJson.get(primaryKey)
                    .equals(requestedJson.get(primaryKey))) {
                // For example, a requested id "tmp-1" that comes back as id 42 adds "_id":"tmp-1",
                // and "tmp-1" is kept for the child foreign keys.
                outputJson.add("_" + primaryKey, requestedJson.get(primaryKey));
                clientSidePKList.add(requestedJson.get(primaryKey).getAsString());
            } else {
                // An unchanged key keeps its place, so each changed key stays at its own position.
                clientSidePKList.add(null);
            }
        }
        return outputJson;
    }

    private static void insertPkForChildElements(JsonObject inputJson, ObjectMetadata objectMetaData,
            ApplicationMetadata appMetadata, JsonObject requestedJson, JsonObject outputJson,
            List<String> clientSidePKListOfParent) throws DataAccessException {
        List<ParentChildType> relationships = objectMetaData.getParentChildList();
        if (relationships == null || relationships.isEmpty()) {
            return;
        }

        for (ParentChildType relationshipDto : relationships) {
            String relatedEntity = relationshipDto.getChildObjectName();
            if (inputJson.has(relatedEntity)) {
                // Every child value must be an array, and its metadata must exist in appMetadata.
                JsonArray jsonArray = inputJson.get(relatedEntity).getAsJsonArray();
                ObjectMetadata relatedObjectMetadata = appMetadata.getObjectMetadata(relatedEntity);
                JsonArray array = new JsonArray();
                for (int i = 0; i < jsonArray.size(); i++) {
                    // The child's own record of the request, for an online parent too (an offline child reads it)
                    JsonObject relatedEntityInRequest =
                            requestedJson.has(relatedObjectMetadata.getName()) ?
                                    requestedJson.get(relatedObjectMetadata.getName()).getAsJsonArray().get(i)
                                            .getAsJsonObject() :
                                    new JsonObject();

                    if (objectMetaData.isOffline()) {
                        List<String> relatedEntityFKs = relationshipDto.getChildFieldTypes();
                        updateFKInRelatedEntity(jsonArray.get(i).getAsJsonObject(), clientSidePKListOfParent,
                                relatedEntityFKs);
                    }
                    JsonObject record = insertPk(jsonArray.get(i).getAsJsonObject(), relatedObjectMetadata, appMetadata,
                            relatedEntityInRequest);
                    array.add(record);
                }
                outputJson.add(relatedEntity, array);
            }
        }
    }

    private static void updateFKInRelatedEntity(JsonObject responseJson, List<String> clientSidePKListOfParent,
            List<String> relatedEntityFKs) {
        int i = 0;
        // Matches the parent's changed client keys to child foreign-key fields by the key's position
        // among the parent's keys (null where the key is unchanged); a key past the last foreign-key
        // field has no field to go to.
        for (String clientPKOfParent : clientSidePKListOfParent) {
            if (clientPKOfParent != null && i < relatedEntityFKs.size()) {
                responseJson.addProperty("_" + relatedEntityFKs.get(i), clientPKOfParent);
            }
            i++;
        }
    }
}
