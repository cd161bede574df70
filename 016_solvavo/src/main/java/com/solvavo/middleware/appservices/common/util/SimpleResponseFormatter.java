/*
 * Formats online responses without looking up primary keys in the response. Every operation starts
 * from the record extracted from the middleware response, plus the middleware attributes. Update
 * and partial update then add totalRecords 1 and any updatedRecords count. Delete adds
 * totalRecords, any deletedRecords count, and the key values from the request parameters.
 * isStatus204 is not checked, so a 204 response is formatted the same way. It also overrides
 * populateAdapterResponse to copy the adapter's additional attributes onto the final response.
 */
package com.solvavo.middleware.appservices.common.util;

import com.google.gson.JsonObject;
import com.wellato.adapter.commons.objects.ResponseInfo;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SimpleResponseFormatter extends AbstractOnlineResponseFormatter {

	private static final Logger LOGGER = LogManager.getLogger(SimpleResponseFormatter.class);

	@Override
	public void populateAdapterResponse(JsonObject finalResponse, DataControllerRequest dcr) {
		// The request attribute must be a ResponseInfo or be absent; any other type makes the cast
		// throw.
		ResponseInfo responseInfo = (ResponseInfo) dcr.getAttribute("RESPONSE_INFO");
		if (responseInfo != null) {
			LOGGER.debug("Populating adapter additional attributes into middleware response.");
			// Each additional attribute becomes a top-level property, replacing any property of
			// the same name already in the response.
			responseInfo.getAdditionalAttributes().forEach(finalResponse::addProperty);
		}
	}

	@Override
	JsonObject prepareCreateResponse(JsonObject middlewareResponse, ObjectMetadata objectMetaData) {
		return prepareResponse(middlewareResponse, objectMetaData);
	}

	@Override
	JsonObject prepareUpdateResponse(JsonObject middlewareResponse, ObjectMetadata objectMetaData) {
		return processUpdateResponse(middlewareResponse, objectMetaData);
	}

	@Override
	JsonObject preparePartialUpdateResponse(JsonObject middlewareResponse, ObjectMetadata objectMetaData) {
		return processUpdateResponse(middlewareResponse, objectMetaData);
	}

	@Override
	JsonObject prepareDeleteResponse(JsonObject middlewareResponse, ObjectMetadata objectMetaData,
			DataControllerRequest dcRequest) {
		return processDeleteResponse(dcRequest, middlewareResponse, objectMetaData);
	}

	/**
	 * Later additions overwrite fields of the extracted record that have the same name. For
	 * example, a record holding "id": 7 ends up with the request's string "7", and totalRecords is
	 * always 1.
	 */
	private JsonObject processDeleteResponse(DataControllerRequest dcRequest, JsonObject middlewareResponse,
			ObjectMetadata objectMetaData) {
		JsonObject outputResponse = new JsonObject();
		List<String> primaryKeys = objectMetaData.getPrimaryKeys();
		outputResponse = prepareResponse(middlewareResponse, objectMetaData);
		outputResponse.addProperty("totalRecords", 1);
		if (middlewareResponse.has("deletedRecords")) {
			outputResponse.addProperty("deletedRecords",
					middlewareResponse.get("deletedRecords").getAsInt());
		}
		for (String primaryKey : primaryKeys) {
			String value = dcRequest.getParameter(primaryKey);
			outputResponse.addProperty(primaryKey, value);
		}
		return outputResponse;
	}

	/**
	 * Shared by update and partial update, so both produce the same shape.
	 */
	private JsonObject processUpdateResponse(JsonObject middlewareResponse, ObjectMetadata objectMetaData) {
		JsonObject outputResponse = new JsonObject();
		outputResponse = prepareResponse(middlewareResponse, objectMetaData);
		outputResponse.addProperty("totalRecords", 1);
		if (middlewareResponse.has("updatedRecords")) {
			outputResponse.addProperty("updatedRecords",
					middlewareResponse.get("updatedRecords").getAsInt());
		}
		return outputResponse;
	}

	/**
	 * Common base for every operation: the extracted record, with the middleware attributes added
	 * onto that same object.
	 */
	private JsonObject prepareResponse(JsonObject middlewareResponse, ObjectMetadata objectMetaData) {
		JsonObject jsonRecord = extractMiddlewareResponse(middlewareResponse, objectMetaData);
		// Add any attributes that are not in object metadata
		ObjectServiceUtil.addMiddlewareAttributes(middlewareResponse, jsonRecord);
		return jsonRecord;
	}
}
