package com.solvavo.middleware.appservices.common.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wellato.adapter.commons.objects.ResponseInfo;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.temenos.Tracer;
import com.solvavo.middleware.objservices.runtime.ResponseDeltaContextDTO;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.solvavo.middleware.request.parser.RequestData;
import com.temenos.tracer.TemnSpan;

import java.util.Optional;

/**
 * The Class DownloadResponseFormatter.
 */
public final class DownloadResponseFormatter {

    /** The Constant LOGGER. */
    private static final Logger LOGGER = Logger.getLogger(DownloadResponseFormatter.class);

    /**
     * Process json response.
     * 
     * @param result
     * @param requestData
     * @param objectMetadata
     * @param reqDeltaContext
     * @param responseInfo
     *
     * @return the json object
     */
    public static JsonObject processJsonResponse(Object result, RequestData requestData, ObjectMetadata objectMetadata,
            ResponseDeltaContextDTO reqDeltaContext, ResponseInfo responseInfo) {
        Optional<TemnSpan> span = Tracer.createSpan(DownloadResponseFormatter.class, "processJsonResponse");
        try {
	        if (result == null) {
	            return null;
	        }
	        // The result is rendered with toString and parsed back, so it must print as a JSON
	        // object; a JSON array or primitive fails in getAsJsonObject.
	        JsonObject middlewareResponse = JsonParser.parseString(result.toString()).getAsJsonObject();
	        // A 204 response is treated as success even when it carries an errmsg, so it still
	        // gets a records array and the middleware attributes.
	        boolean isStatus204 =  middlewareResponse.has("httpStatusCode") &&
	        		middlewareResponse.get("httpStatusCode").getAsInt() == 204;
	        // Any other response with an errmsg goes back to the caller unchanged, without records
	        // or delta context.
	        if(!isStatus204 && middlewareResponse.has("errmsg")) {
	            return middlewareResponse;
	        }
	        return getResponseInCaseOfSuccess(requestData, objectMetadata, reqDeltaContext, responseInfo,
	                middlewareResponse);
        } finally {
        	// The span is stopped in finally so the early returns and any parse exception still
        	// close it.
        	Tracer.stopSpan(span);
        }
    }

    /**
    * set http status code and opstatus values to output response.
    *
    * @param outputResponse
    *           the final response which needs to be from objectservice.
    * @param middlewareResponse
    *           the middleware response which needs to be processed.
    */
    public static void setHttpAndOpstatus(JsonObject outputResponse, JsonObject middlewareResponse) {
        // Each attribute is moved rather than copied: it is removed from the middleware response
        // after landing in the output, so a later copy from the same source will not see it.
        if (middlewareResponse.has("opstatus")) {
            int opStatus = middlewareResponse.get("opstatus").getAsInt();
            outputResponse.addProperty("opstatus", opStatus);
            middlewareResponse.remove("opstatus");
        }
        if (middlewareResponse.has("httpStatusCode")) {
            int httpStatusCode = middlewareResponse.get("httpStatusCode").getAsInt();
            outputResponse.addProperty("httpStatusCode", httpStatusCode);
            middlewareResponse.remove("httpStatusCode");
        }
    }

    /**
    * get response based on the status of services.
    *
    * @param requestData
    *           the request data.
    * @param objectMetadata
    *           the object metadata.
    * @param reqDeltaContext
    *           the request delta context..
    * @param responseInfo
    *           the response info.
    * @param middlewareResponse
    *           the middleware response.
    * @return outputResponse the output response built from the middleware response.
    */

    private static JsonObject getResponseInCaseOfSuccess(RequestData requestData, ObjectMetadata objectMetadata,
            ResponseDeltaContextDTO reqDeltaContext, ResponseInfo responseInfo, JsonObject middlewareResponse) {
        JsonObject outputResponse = new JsonObject();
        JsonObject finalResponse = new JsonObject();
        // When the object id key is present, its value supplies the records; otherwise the whole
        // middleware response becomes the single record.
        if (middlewareResponse.has(requestData.getObjectId())) {
            finalResponse = prepareResponseIfHasObjectId(requestData, objectMetadata, reqDeltaContext,
                    middlewareResponse, outputResponse, finalResponse);
        } else {
            // Opstatus and status code are removed from the middleware response here so they are
            // not repeated inside the record built from it.
            setHttpAndOpstatus(outputResponse, middlewareResponse);
            finalResponse = middlewareResponse;
        }
        // Runs after either branch; it is a no-op when the object id value was an array, because
        // records is already set.
        addRecordsKeyIfNotExists(outputResponse, finalResponse);
        addAdditionalAttributes(responseInfo, outputResponse);
        // Copies from the middleware response last, so an httpStatusCode already set in the output
        // is kept, while opstatus from the source overwrites any earlier one.
        ObjectServiceUtil.addMiddlewareAttributes(middlewareResponse, outputResponse);
        return outputResponse;

    }

    /**
     * it prepare the response of the services if it has objectId.
     *
     * @param requestData
     *            the request data.
     * @param objectMetadata
     *            the object metadata.
     * @param reqDeltaContext
     *            the request delta context..
     * @param middlewareResponse
     *            the middleware response.
     * @param outputResponse
     *            the output response, the final response.
     * @param finalResponse
     *            the final response that needs to send along with request.
     * @return finalResponse the final response that needs to send along with request.
     */
    private static JsonObject prepareResponseIfHasObjectId(RequestData requestData, ObjectMetadata objectMetadata,
            ResponseDeltaContextDTO reqDeltaContext, JsonObject middlewareResponse, JsonObject outputResponse,
            JsonObject finalResponse) {
        DeltaContextUtil deltaContextUtil = new DeltaContextUtil();
        Object middlewareResponseObject = middlewareResponse.get(requestData.getObjectId());
        // An array value is used as the records directly; any other value is cast to a JsonObject,
        // so a primitive or JSON null here throws ClassCastException.
        if (middlewareResponseObject instanceof JsonArray) {
            outputResponse.add("records", (JsonArray) middlewareResponseObject);
        } else {
            // The object is returned to the caller, which wraps it as the only entry in records.
            finalResponse = (JsonObject) middlewareResponseObject;
        }
        JsonObject metadataJsonObj = ObjectServiceUtil.addMetadataToGetOperation(middlewareResponse);
        if (metadataJsonObj != null) {
            outputResponse.add("_metadata", metadataJsonObj);
        }
        addBatchIdToOutputResponse(requestData, outputResponse);
        deltaContextUtil.addDeltaCtxtToResponse(reqDeltaContext, requestData, middlewareResponse, outputResponse,
                objectMetadata);
        return finalResponse;
    }

    /**
     * add records key if not exists in final response.
     *
     * @param outputResponse
     *            the final response.
     * @param finalResponse
     *            the final response that needs to send along with request.
     */
    private static void addRecordsKeyIfNotExists(JsonObject outputResponse, JsonObject finalResponse) {
        // An empty object yields an empty records array rather than an array holding one empty
        // record.
        if (!outputResponse.has("records")) {
            JsonArray responseJson = new JsonArray();
            if (!(finalResponse.entrySet().isEmpty())) {
                responseJson.add(finalResponse);
            }
            outputResponse.add("records", responseJson);
        }
    }

    /**
     * add addition attributes.
     *
     * @param responseInfo
     *            the response info.
     * @param outputResponse
     *            the final output response.
     */
    private static void addAdditionalAttributes(ResponseInfo responseInfo, JsonObject outputResponse) {
        if (responseInfo != null) {
            LOGGER.D().debugLog(Logger.T, "Populating adapter additional attributes into middleware response.");
            // Adapter attributes are added after records and may overwrite output keys of the same
            // name.
            responseInfo.getAdditionalAttributes().forEach(outputResponse::addProperty);
        }
    }

    /**
     * add batchId to output response.
     *
     * @param requestData
     *            the request data.
     * @param outputResponse
     *            the final output response.
     */
    private static void addBatchIdToOutputResponse(RequestData requestData, JsonObject outputResponse) {
        // The batch id is echoed back as batchId only when the request carried $batchid.
        if (requestData.getQueryParamMap().containsKey("$batchid")) {
            outputResponse.addProperty("batchId",
                    requestData.getQueryParamMap().get("$batchid").toString());
        }
    }

    /**
     * Instantiates a new download response formatter.
     */
    private DownloadResponseFormatter() {
    }
    
}
