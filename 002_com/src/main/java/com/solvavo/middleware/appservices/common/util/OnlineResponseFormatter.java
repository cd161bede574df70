/*
 * Rebuilds a middleware result row into the older response shape by choosing a formatter from the
 * row's operation id. prepareJsonResponse reads the response JSON, operation id and object
 * metadata from the Row. An error response, or an unknown operation, is returned unchanged. Update
 * and partial update share addPrimaryKeyToResponse, which prefers key values from the first record
 * of the object in the response and falls back to request parameters. Delete takes keys only from
 * the request, and create hands key extraction to ResponseFormatterUtil.insertPk. Most formatted
 * paths end by passing the original response to ObjectServiceUtil.addMiddlewareAttributes.
 */
package com.solvavo.middleware.appservices.common.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.appservices.common.dataaccess.exception.DataAccessException;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.solvavo.middleware.request.builder.Row;

import java.util.List;

/**
 * Format the Middleware response back in backward compatibility format
 *
 */
public class OnlineResponseFormatter {

    public static String prepareJsonResponse(Row result, DataControllerRequest dcRequest)
            throws DataAccessException {

        JsonObject middlewareResponse = result.getJsonElement().getAsJsonObject();
        String operationId = result.getMetadata().getOperationId();
        ObjectMetadata objectMetaData = result.getMetadata().getObjectMetadata();

        JsonObject outputResponse;
        boolean isStatus204 = middlewareResponse.has("httpStatusCode") && middlewareResponse
                .get("httpStatusCode").getAsInt() == 204;
        // A 204 status wins over "errmsg", so an empty response is still routed to its operation's
        // formatter. Any other response carrying "errmsg" passes through untouched; for example,
        // {"errmsg":"x","opstatus":8} on create comes back as is.
        if(isStatus204 || !middlewareResponse.has("errmsg")) {
            if (OperationEnum.create.name().equals(operationId)) {
                outputResponse = processCreateResponse(result, middlewareResponse, objectMetaData);
            } else if (OperationEnum.get.name().equals(operationId)) {
                outputResponse = processGetResponse(middlewareResponse, objectMetaData);
            } else if (OperationEnum.update.name().equals(operationId)) {
                outputResponse = processUpdateResponse(dcRequest, middlewareResponse, objectMetaData);
            } else if (OperationEnum.partialupdate.name().equals(operationId)) {
                outputResponse = processPartialUpdateResponse(dcRequest, middlewareResponse, objectMetaData);
            } else if (OperationEnum.delete.name().equals(operationId)) {
                outputResponse = processDeleteResponse(dcRequest, middlewareResponse, objectMetaData);
            } else {
                // Operations other than these five (compared by enum name) get the middleware JSON
                // back without change.
                outputResponse = middlewareResponse;
            }
        } else {
            outputResponse = middlewareResponse;
        }
        // Every branch yields a JsonObject, which is serialized here as the final response string.
        return outputResponse.toString();
    }

    /**
     * Format the Delete response
     *
     * @param dcRequest          DataController Request
     * @param middlewareResponse MW JSON response
     * @param objectMetaData     ObjectMetaData
     * @return JsonObject object
     */
    private static JsonObject processDeleteResponse(DataControllerRequest dcRequest,
            JsonObject middlewareResponse, ObjectMetadata objectMetaData) {
        JsonObject outputResponse = new JsonObject();
        List<String> primaryKeys = objectMetaData.getPrimaryKeys();
        // A delete response lacking "httpStatusCode" is treated as non-empty.
        boolean isEmptyResponse = middlewareResponse.has("httpStatusCode")
                && middlewareResponse.get("httpStatusCode").getAsInt() == 204;
        if(!isEmptyResponse) {
            // totalRecords is always 1 here, whatever "deletedRecords" says.
            outputResponse.addProperty("totalRecords", 1);

            if (middlewareResponse.has("deletedRecords")) {
                outputResponse.addProperty("deletedRecords",
                        middlewareResponse.get("deletedRecords").getAsInt());
            }

            if (!primaryKeys.isEmpty()) {
                for (String primaryKey : primaryKeys) {
                    //populate primary key from request.
                    String value = dcRequest.getParameter(primaryKey);
                    // Key values come only from request parameters, never from the response. When
                    // a parameter is absent, Gson's addProperty stores a JSON null under the key.
                    outputResponse.addProperty(primaryKey, value);
                }
            }
            ObjectServiceUtil.addMiddlewareAttributes(middlewareResponse, outputResponse);
        } else {
            // A 204 body is returned as it came, so no totalRecords, keys or middleware attributes
            // are added.
            outputResponse = middlewareResponse;
        }
        return outputResponse;

    }

    /**
     * Format the Partial update response
     *
     * @param dcRequest          DataController Request
     * @param middlewareResponse MW JSON response
     * @param objectMetaData     ObjectMetaData
     * @return JsonObject object
     */
    private static JsonObject processPartialUpdateResponse(DataControllerRequest dcRequest,
            JsonObject middlewareResponse, ObjectMetadata objectMetaData) {

        // "httpStatusCode" must be present or this line throws.
        boolean isEmptyResponse = middlewareResponse.get("httpStatusCode").getAsInt() == 204;
        JsonObject outputResponse = new JsonObject();
        if(!isEmptyResponse) {
            outputResponse.addProperty("totalRecords", 1);

            //update records count
            if (middlewareResponse.has("updatedRecords")) {
                outputResponse.addProperty("updatedRecords",
                        middlewareResponse.get("updatedRecords").getAsInt());
            }
            //add primary key
            List<String> primaryKeys = objectMetaData.getPrimaryKeys();
            // Response values take priority over request parameters for each key.
            addPrimaryKeyToResponse(dcRequest, middlewareResponse, outputResponse, primaryKeys,
                    objectMetaData.getName());
            ObjectServiceUtil.addMiddlewareAttributes(middlewareResponse, outputResponse);
        } else {
            // As with delete, a 204 body skips every added field.
            outputResponse = middlewareResponse;
        }
        return outputResponse;
    }

    /**
     * Format the Update response
     *
     * @param dcRequest          DataController Request
     * @param middlewareResponse MW JSON response
     * @param objectMetaData     ObjectMetaData
     * @return JsonObject object
     */
    private static JsonObject processUpdateResponse(DataControllerRequest dcRequest, JsonObject middlewareResponse,
            ObjectMetadata objectMetaData) {
        JsonObject outputResponse = new JsonObject();
        List<String> primaryKeys = objectMetaData.getPrimaryKeys();
        // A response lacking "httpStatusCode" is treated as non-empty.
        boolean isEmptyResponse = middlewareResponse.has("httpStatusCode")
                && middlewareResponse.get("httpStatusCode").getAsInt() == 204;

        if(!isEmptyResponse) {
            // Unlike partial update, an update response without "httpStatusCode" is formatted
            // rather than throwing.
            outputResponse.addProperty("totalRecords", 1);
            if (middlewareResponse.has("updatedRecords")) {
                outputResponse.addProperty("updatedRecords",
                        middlewareResponse.get("updatedRecords").getAsInt());
            }
            addPrimaryKeyToResponse(dcRequest, middlewareResponse, outputResponse, primaryKeys,
                    objectMetaData.getName());
            ObjectServiceUtil.addMiddlewareAttributes(middlewareResponse, outputResponse);
        } else {
            outputResponse = middlewareResponse;
        }
        return outputResponse;
    }

    /**
     * Add Primary key.
     *
     * @param dcRequest          DataController Request
     * @param middlewareResponse MW JSON response
     * @param outputResponse     output response
     * @param primaryKeys        primary key list
     * @param objectName         Name of the object
     */
    private static void addPrimaryKeyToResponse(DataControllerRequest dcRequest, JsonObject middlewareResponse,
            JsonObject outputResponse, List<String> primaryKeys, String objectName) {
        // Each key is resolved on its own, so some keys may come from the response and others from
        // the request. For example, with keys [id, ver] and a response holding
        // {"Order":[{"id":5}]} under object "Order", id becomes 5 and ver is taken from request
        // parameter "ver".
        if (!primaryKeys.isEmpty()) {
            //populate primary key from response
            for (String primaryKey : primaryKeys) {
                JsonElement pkValue = getPkValueFromResponse(middlewareResponse, primaryKey, objectName);
                if (pkValue != null) {
                    outputResponse.add(primaryKey, pkValue);
                } else {
                    //populate primary key from request.
                    outputResponse.addProperty(primaryKey, dcRequest.getParameter(primaryKey));
                }
            }
        }
    }

    /**
     * Get the primary key values from response
     *
     * @param middlewareResponse MW JSON response
     * @param primaryKey         Primary key
     * @param objectName         Name of the object
     * @return JsonElement primary key value
     */
    public static JsonElement getPkValueFromResponse(JsonObject middlewareResponse, String primaryKey, String objectName) {
        // The record is looked up under the object's name. Only a JSON object, or the first
        // element of a non-empty array, counts as a record; anything else yields null, and so does
        // a record without the key.
        if (middlewareResponse.has(objectName)) {
            JsonObject responseRecord = null;
            if(middlewareResponse.get(objectName).isJsonArray()
                    && middlewareResponse.get(objectName).getAsJsonArray().size() > 0){
                JsonArray responseRecords = middlewareResponse.get(objectName).getAsJsonArray();
                // A JSON null or primitive first element leaves responseRecord null, so the caller
                // falls back to the request.
                if(responseRecords.get(0) != null && responseRecords.get(0).isJsonObject()){
                    responseRecord = responseRecords.get(0).getAsJsonObject();
                }
            } else if(middlewareResponse.get(objectName).isJsonObject()){
                responseRecord = middlewareResponse.get(objectName).getAsJsonObject();
            }
            if(responseRecord != null) {
                if (responseRecord.has(primaryKey)) {
                    // The element is returned as is, so a number stays a number in the output
                    // rather than being turned into a string.
                    return responseRecord.get(primaryKey);
                }
            }
        }
        return null;
    }

    /**
     * Format the GET request response
     *
     * @param middlewareResponse MW Service response.
     * @param objectMetaData     Object metadata
     * @return JsonObject object
     */
    private static JsonObject processGetResponse(JsonObject middlewareResponse, ObjectMetadata objectMetaData) {

        JsonObject outputResponse = new JsonObject();
        JsonObject resultResponse = new JsonObject();
        String objectId = objectMetaData.getName();
        if (middlewareResponse.has(objectId)) {
            Object middlewareResponseObject = middlewareResponse.get(objectId);
            // An array under the object's name becomes the "records" list directly, and the status
            // fields stay where they were.
            if (middlewareResponseObject instanceof JsonArray) {
                outputResponse.add("records",
                        ((JsonArray) middlewareResponseObject).getAsJsonArray());
            } else {
                // Any non-array value under the object's name is taken as the single record
                // object.
                resultResponse = (JsonObject) middlewareResponseObject;
            }
        } else {
            // These defaults are overwritten only when the response carries the matching field,
            // and they are used only for the copies made below.
            Long httpStatusCode = 200L;
            int opStatus = 0;
            if(middlewareResponse.has("httpStatusCode")) {
                httpStatusCode = middlewareResponse.get("httpStatusCode").getAsLong();
                outputResponse.addProperty("httpStatusCode", httpStatusCode);
                // The status fields are moved, not copied. They are removed from the middleware
                // response so that the record built from it below does not contain them. The same
                // changed object is later passed to addMiddlewareAttributes.
                middlewareResponse.remove("httpStatusCode");
            }
            if(middlewareResponse.has("opstatus")) {
                opStatus = middlewareResponse.get("opstatus").getAsInt();
                outputResponse.addProperty("opstatus", opStatus);
                middlewareResponse.remove("opstatus");
            }
            resultResponse = middlewareResponse;
        }
        // A single record is wrapped in a one-element array. For example,
        // {"opstatus":0,"name":"a"} with no object key becomes
        // {"opstatus":0,"records":[{"name":"a"}]}.
        if(!outputResponse.has("records")) {
            JsonArray responseJson = new JsonArray();
            responseJson.add(resultResponse);
            outputResponse.add("records", responseJson);
        }
        // This runs after the removals above, so in the missing-key case it sees the response
        // without httpStatusCode and opstatus.
        ObjectServiceUtil.addMiddlewareAttributes(middlewareResponse, outputResponse);
        return outputResponse;

    }

    /**
     * Format the Create response
     *
     * @param result             Result
     * @param middlewareResponse Response from MW
     * @param objectMetaData     ObjectMetaData
     * @return JsonObject object
     * @throws DataAccessException
     */
    private static JsonObject processCreateResponse(Row result, JsonObject middlewareResponse,
            ObjectMetadata objectMetaData) throws DataAccessException {
        JsonObject jsonRecord = null;
        String objectId = objectMetaData.getName();
        if (middlewareResponse.has(objectId)) {
            // Only the first created record is used. The value must be a non-empty array whose
            // first element is an object, or Gson throws here.
            JsonArray jsonArray = middlewareResponse.get(objectId).getAsJsonArray();
            jsonRecord = jsonArray.get(0).getAsJsonObject();
        } else {
            jsonRecord = middlewareResponse;
        }
        // This uses the overload without request JSON, so no "_"-prefixed client keys are
        // produced. For an online object, the output holds just the primary keys when all of them
        // are present in the record; otherwise it is the record itself.
        JsonObject outputResponse = ResponseFormatterUtil
                .insertPk(jsonRecord, objectMetaData, result.getMetadata().getObjectMetadata().getAppMetadata());
        ObjectServiceUtil.addMiddlewareAttributes(middlewareResponse, outputResponse);
        return outputResponse;
    }

}
