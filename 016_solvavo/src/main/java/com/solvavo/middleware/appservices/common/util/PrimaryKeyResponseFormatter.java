/*
 * Shapes create, update, partial-update and delete responses around the object's primary keys.
 * Create takes the extracted record and passes it to ResponseFormatterUtil.insertPk, which uses
 * the application metadata. Update, partial update and delete build a fresh object instead. It
 * always holds totalRecords 1, the middleware's updated or deleted count when present, the key
 * values, and then the remaining middleware attributes. Update paths read key values from the
 * first record under the object's name in the middleware response and fall back to request
 * parameters. Delete reads them only from the request. Partial update and delete return the
 * middleware response unchanged when isStatus204 reports it.
 */
package com.solvavo.middleware.appservices.common.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;

import java.util.List;

public class PrimaryKeyResponseFormatter extends AbstractOnlineResponseFormatter {
    /**
     * Used only by prepareCreateResponse, through insertPk.
     */
    private ApplicationMetadata appMetaData;
    /**
     * Source of the fallback key values for update and partial update; prepareDeleteResponse uses
     * its own request argument instead.
     */
    private DataControllerRequest dcRequest;

    public PrimaryKeyResponseFormatter(ApplicationMetadata appMetaData, DataControllerRequest dcRequest) {
        this.appMetaData = appMetaData;
        this.dcRequest = dcRequest;
    }

    @Override
    JsonObject prepareCreateResponse(JsonObject middlewareResponse, ObjectMetadata objectMetaData) {
        JsonObject jsonRecord = extractMiddlewareResponse(middlewareResponse, objectMetaData);
        JsonObject outputResponse = ResponseFormatterUtil.insertPk(jsonRecord, objectMetaData, appMetaData);
        ObjectServiceUtil.addMiddlewareAttributes(middlewareResponse, outputResponse);
        return outputResponse;
    }

    @Override
    JsonObject prepareUpdateResponse(JsonObject middlewareResponse, ObjectMetadata objectMetaData) {
        JsonObject outputResponse = new JsonObject();
        List<String> primaryKeys = objectMetaData.getPrimaryKeys();
        // totalRecords is always 1 here, whatever count the middleware reports.
        outputResponse.addProperty("totalRecords", 1);
        // The count is copied only when present, and getAsInt throws if it is not numeric.
        if (middlewareResponse.has("updatedRecords")) {
            outputResponse.addProperty("updatedRecords",
                    middlewareResponse.get("updatedRecords").getAsInt());
        }
        addPrimaryKeyToResponse(dcRequest, middlewareResponse, outputResponse, primaryKeys, objectMetaData.getName());

        // Add any attributes that are not in object metadata
        ObjectServiceUtil.addMiddlewareAttributes(middlewareResponse, outputResponse);
        return outputResponse;
    }

    @Override
    JsonObject preparePartialUpdateResponse(JsonObject middlewareResponse, ObjectMetadata objectMetaData) {
        JsonObject outputResponse = new JsonObject();
        // When isStatus204 is true, none of totalRecords, the count or the keys is added; the
        // caller gets the middleware object itself.
        boolean isEmptyResponse = isStatus204(middlewareResponse);

        if (!isEmptyResponse) {
            outputResponse.addProperty("totalRecords", 1);
            if (middlewareResponse.has("updatedRecords")) {
                outputResponse.addProperty("updatedRecords",
                        middlewareResponse.get("updatedRecords").getAsInt());
            }
            List<String> primaryKeys = objectMetaData.getPrimaryKeys();
            addPrimaryKeyToResponse(dcRequest, middlewareResponse, outputResponse, primaryKeys,
                    objectMetaData.getName());
            // Add any attributes that are not in object metadata
            ObjectServiceUtil.addMiddlewareAttributes(middlewareResponse, outputResponse);

        } else {
            outputResponse = middlewareResponse;
        }
        return outputResponse;
    }

    @Override
    JsonObject prepareDeleteResponse(JsonObject middlewareResponse, ObjectMetadata objectMetaData,
            DataControllerRequest dcRequest) {
        JsonObject outputResponse = new JsonObject();
        boolean isEmptyResponse = isStatus204(middlewareResponse);
        List<String> primaryKeys = objectMetaData.getPrimaryKeys();

        if (!isEmptyResponse) {
            outputResponse.addProperty("totalRecords", 1);
            if (middlewareResponse.has("deletedRecords")) {
                outputResponse.addProperty("deletedRecords",
                        middlewareResponse.get("deletedRecords").getAsInt());
            }
            // A key missing from the request still appears in the output, with a JSON null value,
            // because Gson stores a null string as JsonNull.
            for (String primaryKey : primaryKeys) {
                String value = dcRequest.getParameter(primaryKey);
                outputResponse.addProperty(primaryKey, value);
            }
            // Add any attributes that are not in object metadata
            ObjectServiceUtil.addMiddlewareAttributes(middlewareResponse, outputResponse);

        } else {
            outputResponse = middlewareResponse;
        }
        return outputResponse;
    }

    private void addPrimaryKeyToResponse(DataControllerRequest dcRequest, JsonObject middlewareResponse,
            JsonObject outputResponse, List<String> primaryKeys, String objectName) {

        // An object with no primary keys adds nothing here, and the response keeps only the count
        // fields and middleware attributes.
        if (!primaryKeys.isEmpty()) {
            for (String primaryKey : primaryKeys) {
                // For example, with key "id", object "Account" and response
                // {"Account":[{"id":5}]}, the value 5 keeps its JSON type. If the response has no
                // such value, the request parameter "id" is added as a string.
                JsonElement pkValue = getPkValueFromResponse(middlewareResponse, primaryKey, objectName);
                if (pkValue != null) {
                    outputResponse.add(primaryKey, pkValue);
                } else {
                    outputResponse.addProperty(primaryKey, dcRequest.getParameter(primaryKey));
                }
            }
        }
    }

    /**
     * Returns the key value from the record stored under the object's name. That record is either
     * the first element of a non-empty array, if it is an object, or a direct object. An empty
     * array, a primitive, or a missing name gives null.
     */
    public JsonElement getPkValueFromResponse(JsonObject middlewareResponse, String primaryKey, String objectName) {
        if (middlewareResponse.has(objectName)) {
            JsonObject responseRecord = null;
            if (middlewareResponse.get(objectName).isJsonArray()
                    && middlewareResponse.get(objectName).getAsJsonArray().size() > 0) {
                JsonArray responseRecords = middlewareResponse.get(objectName).getAsJsonArray();
                if (responseRecords.get(0) != null && responseRecords.get(0).isJsonObject()) {
                    responseRecord = responseRecords.get(0).getAsJsonObject();
                }
            } else if (middlewareResponse.get(objectName).isJsonObject()) {
                responseRecord = middlewareResponse.get(objectName).getAsJsonObject();
            }
            // A key that is present with a JSON null value is returned as JsonNull, not null, so
            // the caller does not fall back to the request parameter.
            if (responseRecord != null && responseRecord.has(primaryKey)) {
                return responseRecord.get(primaryKey);
            }
        }
        return null;
    }
}
