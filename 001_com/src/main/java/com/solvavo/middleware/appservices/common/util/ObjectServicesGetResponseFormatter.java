/*
 * Turns a GET response that holds one backend JSON object per object name into a single client
 * JSON object. Each entry becomes an element of an "Objects" array. An entry whose backend JSON
 * has a member named after the object is reshaped into records, metadata and status fields and
 * counted as a success, while any other entry is passed through as it is and marks the result as
 * an error. The success count and the error flag then pick the overall status, and a delta context
 * and hasMoreRecords flag are added when they apply.
 */
package com.solvavo.middleware.appservices.common.util;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solvavo.middleware.objservices.runtime.ResponseDeltaContextDTO;
import com.solvavo.middleware.objservices.runtime.response.GetResponse;
import com.solvavo.middleware.request.parser.RequestData;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ObjectServicesGetResponseFormatter {

	private static final Logger LOGGER = Logger.getLogger(ObjectServicesGetResponseFormatter.class);

	/**
	 * Prepare json based on responseObj
	 *
	 * @param result
	 * @param requestData
	 * @param responseObj
	 * @param responseDeltaContextDto
	 * @param isError
	 * @return jsonResponse
	 */
	public JsonObject prepareJsonResponse(final Object result, RequestData requestData, GetResponse responseObj,
			ResponseDeltaContextDTO responseDeltaContextDto, boolean isError) {
		if (result == null) {
			// A null result counts as an error from the start.
			isError = true;
		}
		JsonObject objectlevelJsonResponse = null;
		JsonObject outputResponse = new JsonObject();
		JsonArray jsonarr = new JsonArray();
		int successCount = 0;
		for (Map.Entry<String, Object> objectEntry : responseObj.getResponseMap().entrySet()) {
			objectlevelJsonResponse = new JsonObject();

			// Every value in the response map must be a JsonObject, or the cast throws
			// ClassCastException.
			JsonObject backendResponse = (JsonObject) objectEntry.getValue();
			String objectId = objectEntry.getKey();
			if (backendResponse.has(objectId)) {
				if (backendResponse.get(objectId).isJsonArray()) {
					objectlevelJsonResponse.add("records", backendResponse.get(objectId).getAsJsonArray());
				} else {
					// A single value is wrapped in a one-element array, so "records" is always an
					// array.
					JsonArray jarr = new JsonArray();
					jarr.add(backendResponse.get(objectId));
					objectlevelJsonResponse.add("records", jarr);
				}
				JsonObject metadataJsonObj = ObjectServiceUtil.addMetadataToGetOperation(backendResponse);
				if (metadataJsonObj != null) {
					objectlevelJsonResponse.add("_metadata", metadataJsonObj);
				}
				successCount++;
				addMiddlewareAttributesForObjectLevel(backendResponse, objectlevelJsonResponse);
			} else {
				// The backend object itself becomes the element, so the "name" property added next
				// is written into that same object.
				objectlevelJsonResponse = backendResponse;
				isError = true;
			}
			objectlevelJsonResponse.addProperty("name", objectId);
			jsonarr.add(objectlevelJsonResponse);

		}
		// With an empty response map, "Objects" is left out entirely.
		if (jsonarr.size() > 0) {
			outputResponse.add("Objects", jsonarr);
		}

		boolean hasmoreRecords = false;
		if (responseDeltaContextDto != null) {
			hasmoreRecords = StringUtils.isNotBlank(responseDeltaContextDto.getCurobj());
			JsonObject responseDeltaContext = (JsonObject) new Gson().toJsonTree(responseDeltaContextDto,
					ResponseDeltaContextDTO.class);
			// Gson omits null fields by default, so a DTO whose fields are all null serializes to
			// {} and no delta_context is added.
			if (responseDeltaContext.entrySet().size() > 0) {
				outputResponse.add("delta_context", responseDeltaContext);
			}
		}
		ResponseStatusEnum responseStatusEnum = null;
		// With three objects and one failure the status is PARTIAL_SUCCESS. With no failures it is
		// SUCCESS. If nothing succeeded, including a null result with no matched objects, it is
		// BULK_RECORD_COMPLETE_FAILURE.
		if (isError && successCount > 0) {
			responseStatusEnum = ResponseStatusEnum.PARTIAL_SUCCESS;
		} else if (!isError) {
			responseStatusEnum = ResponseStatusEnum.SUCCESS;
		} else {
			responseStatusEnum = ResponseStatusEnum.BULK_RECORD_COMPLETE_FAILURE;
		}
		ObjectServiceUtil.addHttpStatusCodeAndOpstatusAsPerResponseStatus(responseStatusEnum, outputResponse);

		// its a global attribute based on all the objects success or partial success
		if (!isError && (responseObj.isHasMoreChangesAvailable() || hasmoreRecords)) {
			outputResponse.addProperty("hasMoreRecords", String.valueOf(true));
		}

		return outputResponse;
	}

	/**
	 * Add middleware specific attributes provides by backend to the response of result for the object
	 * level
	 *
	 * @param source
	 * @param outputResponse
	 */
	public static void addMiddlewareAttributesForObjectLevel(JsonObject source, JsonObject outputResponse) {
		// Unlike addMiddlewareAttributes, this copies only opstatus and httpStatusCode, and it
		// logs and swallows exceptions so one bad object does not stop the response.
		try {
			if (source.has("opstatus")) {
				outputResponse.add("opstatus", source.get("opstatus"));
			}

			if (source.has("httpStatusCode") && !outputResponse.has("httpStatusCode")) {
				outputResponse.add("httpStatusCode", source.get("httpStatusCode"));
			}
		} catch (Exception e) {
			LOGGER.error("error in addMiddlewareAttributesForObjectLevel while inserting middleware attributes", e);
		}

	}

}
