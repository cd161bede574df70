package com.solvavo.middleware.appservices.common.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.solvavo.middleware.objservices.runtime.metadata.ParentChildType;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;

import java.util.List;

public final class ResponseFormatterUtil {
    public static JsonObject insertPk(JsonObject inputJson, ObjectMetadata objectMetaData,
            ApplicationMetadata appMetadata) {
        return insertPk(inputJson, objectMetaData, appMetadata, null);
    }

    /**
     * Builds an output JSON that starts with the primary key values of the response, followed by the related child
     * objects, which are processed the same way recursively.
     * <p>
     * If the object has no primary keys, the response is returned unchanged. If one of the primary keys is missing
     * from the response, the response itself is used as the output and the processed child objects are written
     * into it.
     * </p>
     *
     * @param responseJson The response received from the backend service provider
     * @param objectMetaData Object associated with this entity
     * @param appMetadata Application metadata used to look up the child objects
     * @param requestedJson Not used
     * @return The response with the primary keys placed first
     */
    public static JsonObject insertPk(JsonObject responseJson, ObjectMetadata objectMetaData,
            ApplicationMetadata appMetadata, JsonObject requestedJson) {
        // Primary keys are added first, so they lead the output JSON in field order.
        JsonObject outputJson = new JsonObject();

        List<String> primaryKeys = objectMetaData.getPrimaryKeys();
        // If no primary key is present, then return the input json
        if (primaryKeys == null || primaryKeys.isEmpty()) {
            return responseJson;
        }

        outputJson = insertAllPrimaryKeys(responseJson, outputJson, primaryKeys);
        insertPkForChildElements(responseJson, objectMetaData, appMetadata, outputJson);

        return outputJson;
    }

    private static JsonObject insertAllPrimaryKeys(JsonObject inputJson, JsonObject outputJson,
            List<String> primaryKeys) {
        for (String primaryKey : primaryKeys) {
            // If any key is missing, the whole input becomes the output. Keys already copied into
            // the fresh object are discarded, and child results are later written into the input
            // object itself.
            if (!inputJson.has(primaryKey)) {
                outputJson = inputJson;
                break;
            }
            outputJson.add(primaryKey, inputJson.get(primaryKey));
        }
        return outputJson;
    }

    private static void insertPkForChildElements(JsonObject inputJson, ObjectMetadata objectMetaData,
            ApplicationMetadata appMetadata, JsonObject outputJson) {
        List<ParentChildType> relationships = objectMetaData.getParentChildList();
        // For every relationship whose child object is present in "inputJson",
        // call insertPk() on the child (or on each element of a child array)
        // and add the result to "outputJson"
        if (relationships == null || relationships.isEmpty()) {
            return;
        }
        for (ParentChildType relationshipDto : relationships) {
            String relatedEntity = relationshipDto.getChildObjectName();
            // Children absent from the input are skipped. Other input fields that are not keys or
            // children are dropped whenever all keys are present.
            if (!inputJson.has(relatedEntity)) {
                continue;
            }
            ObjectMetadata relatedObjectMetadata = appMetadata.getObjectMetadata(relatedEntity);

            // Handle a child array or a single child object, calling insertPk for every JSON object
            // before adding it to the response
            if (inputJson.get(relatedEntity).isJsonArray()) {
                JsonArray jsonArray = inputJson.get(relatedEntity).getAsJsonArray();
                JsonArray array = new JsonArray();
                for (int i = 0; i < jsonArray.size(); i++) {
                    // Each array element must be a JSON object, or getAsJsonObject throws. A child
                    // with no metadata entry will fail inside insertPk.
                    JsonObject record = insertPk(jsonArray.get(i).getAsJsonObject(), relatedObjectMetadata, appMetadata);
                    array.add(record);
                }
                outputJson.add(relatedEntity, array);
            } else if (inputJson.get(relatedEntity).isJsonObject()) {
                JsonObject jsonObject = inputJson.get(relatedEntity).getAsJsonObject();
                outputJson.add(relatedEntity, insertPk(jsonObject, relatedObjectMetadata, appMetadata));
            }
        }
    }

    private ResponseFormatterUtil() {
    }
}
