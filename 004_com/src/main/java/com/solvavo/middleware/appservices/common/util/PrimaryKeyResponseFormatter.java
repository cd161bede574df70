package com.solvavo.middleware.appservices.common.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.wellato.mobilefabric.temenos.Tracer;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.temenos.tracer.TemnSpan;

import java.util.List;
import java.util.Optional;

/**
 * {@code PrimaryKeyResponseFormatter} writes the output with {primaryKey = value} mappings.
 */
public class PrimaryKeyResponseFormatter extends AbstractOnlineResponseFormatter {
    private ApplicationMetadata appMetaData;
    private DataControllerRequest dataControllerRequest;

    public PrimaryKeyResponseFormatter(ApplicationMetadata appMetaDataObject, DataControllerRequest dcRequestObject) {
        this.appMetaData = appMetaDataObject;
        this.dataControllerRequest = dcRequestObject;
    }

    /**
     * Prepares the final output for CREATE operation. This method includes the primary key to the output response.
     *
     * @param middlewareResponse Response from the operation
     * @param objectMetaData Object associated
     * @return The response with {primarykey : value} added.
     */
    @Override
    JsonObject prepareCreateResponse(JsonObject middlewareResponse, ObjectMetadata objectMetaData) {
        Optional<TemnSpan> span = Tracer.createSpan(getClass(), "prepareCreateResponse");
        JsonObject jsonRecord = extractMiddlewareResponse(middlewareResponse, objectMetaData);
        JsonObject outputResponse = ResponseFormatterUtil.insertPk(jsonRecord, objectMetaData, appMetaData);
        ObjectServiceUtil.addMiddlewareAttributes(middlewareResponse, outputResponse);
        Tracer.stopSpan(span);
        return outputResponse;
    }

    /**
     * Prepares the final output for UPDATE operation. This method includes the primary key to the output response.
     *
     * @param middlewareResponse Response from the operation
     * @param objectMetaData Object associated
     * @return The response with {primarykey : value} added.
     */
    @Override
    JsonObject prepareUpdateResponse(JsonObject middlewareResponse, ObjectMetadata objectMetaData) {
        Optional<TemnSpan> span = Tracer.createSpan(getClass(), "prepareUpdateResponse");
        JsonObject outputResponse = new JsonObject();
        List<String> primaryKeys = objectMetaData.getPrimaryKeys();
        // An update always reports one total record, whatever the backend sent.
        outputResponse.addProperty("totalRecords", 1);
        if (middlewareResponse.has("updatedRecords")) {
            outputResponse.addProperty("updatedRecords", middlewareResponse.get("updatedRecords").getAsInt());
        }
        addPrimaryKeyToResponse(dataControllerRequest, middlewareResponse, outputResponse, primaryKeys,
                objectMetaData.getName());
        ObjectServiceUtil.addMiddlewareAttributes(middlewareResponse, outputResponse);
        Tracer.stopSpan(span);
        return outputResponse;
    }

    /**
     * Prepares the final output for partial UPDATE operation. This method includes the primary key to the output
     * response.
     *
     * @param middlewareResponse Response from the operation
     * @param objectMetaData Object associated
     * @return The response with {primarykey : value} added.
     */
    @Override
    JsonObject preparePartialUpdateResponse(JsonObject middlewareResponse, ObjectMetadata objectMetaData) {
        Optional<TemnSpan> span = Tracer.createSpan(getClass(), "preparePartialUpdateResponse");
        JsonObject outputResponse = new JsonObject();
        // A 204 response is passed through as is, without counts or keys.
        boolean isEmptyResponse = isStatus204(middlewareResponse);
        if (!isEmptyResponse) {
            outputResponse.addProperty("totalRecords", 1);
            if (middlewareResponse.has("updatedRecords")) {
                outputResponse.addProperty("updatedRecords", middlewareResponse.get("updatedRecords").getAsInt());
            }
            List<String> primaryKeys = objectMetaData.getPrimaryKeys();
            addPrimaryKeyToResponse(dataControllerRequest, middlewareResponse, outputResponse, primaryKeys,
                    objectMetaData.getName());
            ObjectServiceUtil.addMiddlewareAttributes(middlewareResponse, outputResponse);
        } else {
            outputResponse = middlewareResponse;
        }
        Tracer.stopSpan(span);
        return outputResponse;
    }

    /**
     * Prepares the final output for DELETE operation. This method includes the primary key to the output response.
     *
     * @param middlewareResponse Response from the operation
     * @param objectMetaData Object associated
     * @return The response with {primarykey : value} added.
     */
    @Override
    JsonObject prepareDeleteResponse(JsonObject middlewareResponse, ObjectMetadata objectMetaData,
            DataControllerRequest dcRequest) {
        Optional<TemnSpan> span = Tracer.createSpan(getClass(), "prepareDeleteResponse");
        JsonObject outputResponse = new JsonObject();
        boolean isEmptyResponse = isStatus204(middlewareResponse);
        List<String> primaryKeys = objectMetaData.getPrimaryKeys();
        // Delete keys come only from request parameters, since a deleted record is not read back
        // from the response. A missing parameter is written as JSON null.
        if (!isEmptyResponse) {
            outputResponse.addProperty("totalRecords", 1);
            if (middlewareResponse.has("deletedRecords")) {
                outputResponse.addProperty("deletedRecords", middlewareResponse.get("deletedRecords").getAsInt());
            }
            // Add primary keys from request
            for (String primaryKey : primaryKeys) {
                // Get the primary key from dataControllerRequest
                String value = dcRequest.getParameter(primaryKey);
                outputResponse.addProperty(primaryKey, value);
            }
            ObjectServiceUtil.addMiddlewareAttributes(middlewareResponse, outputResponse);
        } else {
            outputResponse = middlewareResponse;
        }
        Tracer.stopSpan(span);
        return outputResponse;
    }

    /**
     * Add primary key(s) and it's value to the output response.
     *
     * @param dcRequest
     * @param middlewareResponse
     * @param outputResponse
     * @param primaryKeys
     * @param objectName
     */
    private void addPrimaryKeyToResponse(DataControllerRequest dcRequest, JsonObject middlewareResponse,
            JsonObject outputResponse, List<String> primaryKeys, String objectName) {
        // A key found in the response wins over the request parameter, so values generated by the
        // backend are reported.
        if (!primaryKeys.isEmpty()) {
            for (String primaryKey : primaryKeys) {
                // Get the primary key from middleware response
                JsonElement pkValue = getPkValueFromResponse(middlewareResponse, primaryKey, objectName);
                if (pkValue != null) {
                    outputResponse.add(primaryKey, pkValue);
                } else {
                    // Get the primary key from dataControllerRequest
                    outputResponse.addProperty(primaryKey, dcRequest.getParameter(primaryKey));
                }
            }
        }
    }

    /*
     * Get Primary Key value from the Response
     */
    public JsonElement getPkValueFromResponse(JsonObject middlewareResponse, String primaryKey, String objectName) {
        // Only the first element of a non-empty array under the object's name is consulted.
        // Returns null when the record or key is absent, which makes the caller fall back to the
        // request.
        JsonObject responseRecord = null;
        if (middlewareResponse.has(objectName)) {
            if (middlewareResponse.get(objectName).isJsonArray()
                    && middlewareResponse.get(objectName).getAsJsonArray().size() > 0) {
                JsonArray responseRecords = middlewareResponse.get(objectName).getAsJsonArray();
                if (responseRecords.get(0) != null && responseRecords.get(0).isJsonObject()) {
                    responseRecord = responseRecords.get(0).getAsJsonObject();
                }
            } else if (middlewareResponse.get(objectName).isJsonObject()) {
                responseRecord = middlewareResponse.get(objectName).getAsJsonObject();
            }
            if (responseRecord != null && responseRecord.has(primaryKey)) {
                return responseRecord.get(primaryKey);
            }
        }
        return null;
    }

}
