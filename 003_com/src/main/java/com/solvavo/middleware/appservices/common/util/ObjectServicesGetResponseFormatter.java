/*
 * Builds the JSON reply for an object-service get request from the per-object backend responses
 * held in a GetResponse. prepareJsonResponse walks each object entry and turns its error message,
 * metadata and records into one element of an "Objects" array, while counting successes and
 * tracking whether any error occurred. After the loop it attaches the delta context, derives
 * opstatus and httpStatusCode from the error flag and the success count, and then decides whether
 * to flag more records. The backend JsonObjects are changed in place, since error messages are
 * removed from them.
 */
package com.solvavo.middleware.appservices.common.util;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solvavo.middleware.objservices.runtime.ResponseDeltaContextDTO;
import com.solvavo.middleware.objservices.runtime.response.GetResponse;
import com.solvavo.middleware.request.parser.RequestData;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ObjectServicesGetResponseFormatter {

    public JsonObject prepareJsonResponse(Object result, RequestData requestData, GetResponse responseObj, ResponseDeltaContextDTO responseDeltaContextDto,
            boolean isErrorInObjectService) {
        // A null result counts as an error even when every object succeeds, so two successful
        // objects with a null result give PARTIAL_SUCCESS.
        if (null == result) {
            isErrorInObjectService = true;
        }
        JsonObject outputResponse = new JsonObject();
        JsonArray jsonArray = new JsonArray();
        int successCount = 0;
        for (Map.Entry<String, Object> objectEntry : responseObj.getResponseMap().entrySet()) {
            JsonObject objectlevelJsonResponse = new JsonObject();
            JsonObject backendResponse = (JsonObject) objectEntry.getValue();
            // Each map value must be a JsonObject carrying an integer opstatus; any non-zero value
            // marks that object as failed and makes the whole reply an error.
            boolean isErrorInObject = backendResponse.get("opstatus").getAsInt() != 0;
            isErrorInObjectService = isErrorInObjectService || isErrorInObject;

            // Runs before the records are taken, so a failed object's errmsg is moved out of the
            // backend response and does not reappear inside its records.
            successCount = updateSuccessCountOrErrorMessage(successCount, objectlevelJsonResponse, backendResponse, isErrorInObject);
            DownloadResponseFormatter.setHttpAndOpstatus(objectlevelJsonResponse, backendResponse);
            JsonElement objResp = addMetaDataIfHasObjectId(objectlevelJsonResponse, backendResponse, objectEntry.getKey());
            addRecordsKey(objectlevelJsonResponse, objResp);

            objectlevelJsonResponse.addProperty("name", objectEntry.getKey());

            jsonArray.add(objectlevelJsonResponse);

        }

        // An empty response map leaves the "Objects" key out entirely.
        if (jsonArray.size() > 0) {
            outputResponse.add("Objects", jsonArray);
        }

        boolean hasMoreRecords = addDeltaContextAndIdentifyMoreRecords(responseDeltaContextDto, outputResponse);

        ResponseStatusEnum responseStatusEnum = getResponseStatusEnum(isErrorInObjectService, successCount);
        ObjectServiceUtil.addHttpStatusCodeAndOpstatusAsPerResponseStatus(responseStatusEnum, outputResponse);
        addHasMoreRecordsDetail(responseObj, isErrorInObjectService, outputResponse, hasMoreRecords);

        return outputResponse;
    }

    /**
     * Returns the count plus one for a success; a failure leaves the count unchanged and copies
     * errmsg to the object-level entry.
     */
    private int updateSuccessCountOrErrorMessage(int successCount, JsonObject objectlevelJsonResponse, JsonObject backendResponse,
            boolean isErrorInObject) {
        if (!isErrorInObject) {
            successCount++;
        }
        else {
            objectlevelJsonResponse.add("errmsg", backendResponse.get("errmsg"));
            backendResponse.remove("errmsg");
        }
        return successCount;
    }

    private JsonElement addMetaDataIfHasObjectId(JsonObject objectlevelJsonResponse, JsonObject backendResponse, String objectId) {
        JsonElement objResp;
        JsonObject metadataJsonObj;
        // When the backend nests records under the object's own name, only that member becomes the
        // records and recordCount-based metadata is added; otherwise the whole backend response is
        // treated as a single record.
        if (backendResponse.has(objectId)) {
            objResp = backendResponse.get(objectId);
            metadataJsonObj = ObjectServiceUtil.addMetadataToGetOperation(backendResponse);
            if (metadataJsonObj != null) {
                objectlevelJsonResponse.add("_metadata", metadataJsonObj);
            }
        }
        else {
            objResp = backendResponse;
        }
        return objResp;
    }

    private void addRecordsKey(JsonObject objectlevelJsonResponse, JsonElement objResp) {
        if (objResp.isJsonArray()) {
            objectlevelJsonResponse.add("records", objResp.getAsJsonArray());
        }
        else {
            JsonArray responseJson = new JsonArray();
            // An object with no members yields an empty records array instead of an array holding
            // one empty object.
            if (!objResp.getAsJsonObject().entrySet().isEmpty()) {
                responseJson.add(objResp);
            }
            objectlevelJsonResponse.add("records", responseJson);
        }
    }

    private boolean addDeltaContextAndIdentifyMoreRecords(ResponseDeltaContextDTO responseDeltaContextDto, JsonObject outputResponse) {
        boolean hasMoreRecords = false;
        if (responseDeltaContextDto != null) {
            // A non-blank current object in the delta context signals that more records remain.
            hasMoreRecords = StringUtils.isNotBlank(responseDeltaContextDto.getCurobj());
            JsonObject responseDeltaContext = (JsonObject) new Gson().toJsonTree(responseDeltaContextDto, ResponseDeltaContextDTO.class);
            // Gson skips null fields by default, so a context whose fields are all null serializes
            // to an empty object and is not added.
            if (responseDeltaContext.entrySet().size() > 0) {
                outputResponse.add("delta_context", responseDeltaContext);
            }
        }
        return hasMoreRecords;
    }

    private ResponseStatusEnum getResponseStatusEnum(boolean isErrorInObjectService, int successCount) {
        ResponseStatusEnum responseStatusEnum;
        // Three objects with one failure give successCount 2 and PARTIAL_SUCCESS; all three
        // failing give BULK_RECORD_COMPLETE_FAILURE.
        if (isErrorInObjectService && successCount > 0) {
            responseStatusEnum = ResponseStatusEnum.PARTIAL_SUCCESS;
        }
        else if (!isErrorInObjectService) {
            responseStatusEnum = ResponseStatusEnum.SUCCESS;
        }
        else {
            responseStatusEnum = ResponseStatusEnum.BULK_RECORD_COMPLETE_FAILURE;
        }
        return responseStatusEnum;
    }

    private void addHasMoreRecordsDetail(GetResponse responseObj, boolean isErrorInObjectService, JsonObject outputResponse, boolean hasmoreRecords) {
        // Any error suppresses the flag even when more changes are available; the value is written
        // as the string "true".
        if (!isErrorInObjectService && (responseObj.isHasMoreChangesAvailable() || hasmoreRecords)) {
            outputResponse.addProperty("hasMoreRecords", String.valueOf(true));
        }
    }
}
