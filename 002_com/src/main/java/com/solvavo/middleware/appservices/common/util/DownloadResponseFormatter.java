/*
 * Parses a raw backend result string into JSON and shapes it as a download response with a
 * "records" array, plus optional "_metadata", "batchId" and delta context. An error message at the
 * root passes the parsed response through unchanged, unless the status is 204. Otherwise the
 * member named after the request's object id supplies the records. Batch id and delta context come
 * from request state that DeltaContextUtil set up.
 */
package com.solvavo.middleware.appservices.common.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvavo.middleware.objservices.runtime.ResponseDeltaContextDTO;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.solvavo.middleware.request.parser.RequestData;

public class DownloadResponseFormatter {

    public static JsonObject processJsonResponse(Object result, RequestData requestData, ObjectMetadata objectMetadata,
            ResponseDeltaContextDTO reqDeltaContext) {
        // A null result gives null, and a result whose text is not a JSON object makes
        // getAsJsonObject throw.
        if (null == result)
            return null;
        JsonObject outputResponse = new JsonObject();
        JsonObject middlewareResponse = new JsonParser().parse(result.toString()).getAsJsonObject();

        DeltaContextUtil deltaContextUtil = new DeltaContextUtil();
        String objectId = requestData.getObjectId();
        JsonObject finalResponse = new JsonObject();
        // A 204 response still goes through record shaping even if it contains errmsg.
        boolean isStatus204 = middlewareResponse.has("httpStatusCode") &&
                middlewareResponse.get("httpStatusCode").getAsInt() == 204;

        // errmsg is only checked at root level
        if (!isStatus204 && middlewareResponse.has("errmsg")) {
            outputResponse = middlewareResponse;
        }
        else {

            if (middlewareResponse.has(objectId)) {
                Object middlewareResponseObject = middlewareResponse.get(objectId);
                // A value that is neither an array nor an object makes the cast below throw
                // ClassCastException.
                if (middlewareResponseObject instanceof JsonArray) {
                    outputResponse.add("records", (JsonArray) middlewareResponseObject);
                }
                else {
                    finalResponse = (JsonObject) middlewareResponseObject;
                }
                // _metadata, batchId and delta context are added only when the object id key
                // exists.
                JsonObject metadataJsonObj = ObjectServiceUtil.addMetadataToGetOperation(middlewareResponse);
                if (metadataJsonObj != null) {
                    outputResponse.add("_metadata", metadataJsonObj);
                }
                addBatchIdToOutputResponse(requestData, outputResponse);
                deltaContextUtil.addDeltaCtxtToResponse(reqDeltaContext, requestData, middlewareResponse,
                        outputResponse, objectMetadata);

            }
            else {
                /*
                 * typically this should not happen as middleware should always send the objectid as a root node name
                 */
                setHttpAndOpstatus(outputResponse, middlewareResponse);
                // The root has just had opstatus and httpStatusCode moved out, so they do not
                // reappear inside the record.
                finalResponse = middlewareResponse;
            }
            // {"Orders":{"id":5}} with object id Orders gives "records": [{"id":5}], and an empty
            // object gives [].
            if (!outputResponse.has("records")) {
                JsonArray responseJson = new JsonArray();
                if (!finalResponse.entrySet().isEmpty())
                    responseJson.add(finalResponse);

                outputResponse.add("records", responseJson);
            }
            ObjectServiceUtil.addMiddlewareAttributes(middlewareResponse, outputResponse);
        }
        return outputResponse;
    }

    /**
     * Moves opstatus and httpStatusCode from the middleware response to the output, mutating the
     * input; missing fields are not defaulted into the output.
     */
    public static void setHttpAndOpstatus(JsonObject outputResponse, JsonObject middlewareResponse) {
        int httpStatusCode = 200;
        int opStatus = 0;

        if (middlewareResponse.has("opstatus")) {
            opStatus = middlewareResponse.get("opstatus").getAsInt();
            outputResponse.addProperty("opstatus", opStatus);
            middlewareResponse.remove("opstatus");
        }
        if (middlewareResponse.has("httpStatusCode")) {
            httpStatusCode = middlewareResponse.get("httpStatusCode").getAsInt();
            outputResponse.addProperty("httpStatusCode", httpStatusCode);
            middlewareResponse.remove("httpStatusCode");
        }
    }

    private static void addBatchIdToOutputResponse(RequestData requestData, JsonObject outputResponse) {
        // The cast throws ClassCastException if a non-String value was stored under $batchid.
        if (requestData.getQueryParamMap().containsKey("$batchid")) {
            outputResponse.addProperty("batchId",
                    ((String) requestData.getQueryParamMap().get("$batchid")).toString());
        }
    }
}
