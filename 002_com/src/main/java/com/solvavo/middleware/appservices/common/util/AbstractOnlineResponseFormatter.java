/*
 * Shapes a middleware JSON response for one object into an output object whose "records" array
 * holds the result, and declares the create, update, partial-update and delete variants that
 * subclasses supply. prepareGetResponse looks for a member named after the object metadata's name.
 * An array there becomes "records" directly and an object becomes a one-element array. When the
 * member is absent, the root itself is used after its httpStatusCode and opstatus are moved up to
 * the output. extractMiddlewareResponse and isStatus204 read the same response shape.
 */
package com.solvavo.middleware.appservices.common.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;

public abstract class AbstractOnlineResponseFormatter {

    /**
     * An empty object under the object name yields "records": [] rather than one empty record.
     */
    public JsonObject prepareGetResponse(JsonObject middlewareResponse, ObjectMetadata objectMetaData) {
        JsonObject outputResponse = new JsonObject();
        JsonObject resultResponse = new JsonObject();
        String objectId = objectMetaData.getName();

        if (middlewareResponse.has(objectId)) {
            JsonElement middlewareResponseObject = middlewareResponse.get(objectId);
            // A primitive or JSON null under the object name makes getAsJsonObject throw
            // IllegalStateException.
            if (middlewareResponseObject.isJsonArray())
                outputResponse.add("records", middlewareResponseObject.getAsJsonArray());
            else
                resultResponse = middlewareResponseObject.getAsJsonObject();
        }
        else {
            // These defaults stay local, so the output gets status fields only when the response
            // carries them.
            Long httpStatusCode = 200L;
            int opStatus = 0;
            if (middlewareResponse.has("httpStatusCode")) {
                httpStatusCode = middlewareResponse.get("httpStatusCode").getAsLong();
                outputResponse.addProperty("httpStatusCode", httpStatusCode);
                // Removing the field mutates the caller's response, which keeps it out of the
                // record built from the root below.
                middlewareResponse.remove("httpStatusCode");
            }
            if (middlewareResponse.has("opstatus")) {
                opStatus = middlewareResponse.get("opstatus").getAsInt();
                outputResponse.addProperty("opstatus", opStatus);
                middlewareResponse.remove("opstatus");
            }
            resultResponse = middlewareResponse;
        }

        // Without the object-name key, {"opstatus":0,"id":"7"} becomes
        // {"opstatus":0,"records":[{"id":"7"}]}.
        if (!outputResponse.has("records")) {
            JsonArray responseJson = new JsonArray();
            if (!resultResponse.entrySet().isEmpty())
                responseJson.add(resultResponse);

            outputResponse.add("records", responseJson);
        }
        ObjectServiceUtil.addMiddlewareAttributes(middlewareResponse, outputResponse);

        return outputResponse;
    }

    /**
     * An empty array under the object name makes get(0) throw IndexOutOfBoundsException, and a
     * non-array value makes getAsJsonArray throw.
     */
    protected JsonObject extractMiddlewareResponse(JsonObject middlewareResponse, ObjectMetadata objectMetaData) {
        JsonObject jsonRecord = null;
        String objectId = objectMetaData.getName();
        if (middlewareResponse.has(objectId)) {
            JsonArray jsonArray = middlewareResponse.get(objectId).getAsJsonArray();
            jsonRecord = jsonArray.get(0).getAsJsonObject();
        }
        else {
            jsonRecord = middlewareResponse;
        }
        return jsonRecord;
    }

    public boolean isStatus204(JsonObject middlewareResponse) {
        // An absent key gives false, while a non-numeric httpStatusCode makes getAsInt throw.
        return middlewareResponse.has("httpStatusCode") && middlewareResponse.get("httpStatusCode").getAsInt() == 204;
    }

    /**
     * These abstract methods are package-private, so only subclasses in this package can implement
     * them.
     */
    abstract JsonObject prepareCreateResponse(JsonObject middlewareResponse, ObjectMetadata objectMetaData);

    abstract JsonObject prepareUpdateResponse(JsonObject middlewareResponse, ObjectMetadata objectMetaData);

    abstract JsonObject preparePartialUpdateResponse(JsonObject middlewareResponse, ObjectMetadata objectMetaData);

    abstract JsonObject prepareDeleteResponse(JsonObject middlewareResponse, ObjectMetadata objectMetaData,
            DataControllerRequest dataControllerRequest);
}
