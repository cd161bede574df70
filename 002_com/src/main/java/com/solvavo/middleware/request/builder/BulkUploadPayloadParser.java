/*
 * Turns a bulk upload request body into request data. The payload is flattened into a numbered
 * list of rows, and each row carries the foreign-key values it names for its parent relationships.
 * The abort policy is taken from the body. parse drives this, then attaches the app's parent-child
 * lookup, the query parameters and the servlet request and response to the payload metadata before
 * returning it inside ObjectServiceRequestData. It also flags the shared RequestContext as
 * cache-supporting, so the context keeps bulk-upload state after this call returns.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.solvavo.middleware.objservices.runtime.metadata.ParentChildType;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.request.parser.RequestData;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BulkUploadPayloadParser extends AbstractPayloadParser {

	private static final Logger LOGGER = LogManager.getLogger(BulkUploadPayloadParser.class);

	public BulkUploadPayloadParser(HttpServletRequest httpServletRequest, RequestContext context,
			HttpServletResponse httpServletResponse, JsonElement totalPayload, Map<String, String> queryParams) {
		super(httpServletRequest, context, httpServletResponse, totalPayload, queryParams);
	}

	/**
	 * Parse the input payload for Bulk upload request
	 */
	@Override
	public RequestData parse() throws AppRegistryException, MiddlewareException, Exception {
		
		LOGGER.debug(" Inside parse()");
		ObjectServiceRequestData objectServiceRequestData = new ObjectServiceRequestData(context.getAppMetadata());
		JsonElement inputPayload = getTotalPayload();
		
		// The metadata object is created by this call, so the setters that follow can only run
		// after it.
		InputPayloadMetadata payloadMetadata = prepareInputPayloadMetadata(inputPayload, context);
		payloadMetadata
		.setParentChildListByChildObjectname(context.getAppMetadata().getParentChildListByChildObjectname());
		payloadMetadata.setJsonQueryParam(getQueryParams());
		objectServiceRequestData.setHttpServletRequest(httpServletRequest);
		objectServiceRequestData.setHttpServletResponse(httpServletResponse);
		objectServiceRequestData.setInputPayloadMetadata(payloadMetadata);
		// mark this request is of type bulk upload flow.
		context.setRequestCacheSupported(true);
		return objectServiceRequestData;
	}

	public InputPayloadMetadata prepareInputPayloadMetadata(JsonElement inputJsonElement, RequestContext context)
			throws AppRegistryException {
		LOGGER.debug(" Inside prepareObjectServiceRequestData()");
		boolean abort = false;
		JsonArray jsonArray = null;
		// Three payload shapes are accepted: a bare array of rows, an object with a records array
		// plus an optional abortonError flag, or a single row object, which is wrapped in a
		// one-element array. A bare array never sets the flag, so it always gets ContinueOnError.
		if (inputJsonElement.isJsonArray()) {
			jsonArray = inputJsonElement.getAsJsonArray();
		} else if (inputJsonElement.isJsonObject()) {
			JsonObject jsonObject = inputJsonElement.getAsJsonObject();
			// Boolean.valueOf is true only for the text true in any letter case, so values such as
			// yes or 1 leave abort false.
			abort = jsonObject.has("abortonError") && Boolean.valueOf(jsonObject.get("abortonError").getAsString())
					? true : false;
			if (jsonObject.has("records")) {
				JsonElement element = jsonObject.get("records");
				jsonArray = element.getAsJsonArray();
			} else {
				jsonArray = new JsonArray();
				jsonArray.add(inputJsonElement);
			}
		}
		InputPayloadMetadata inputPayloadMetadata = getObjectServiceRequestData(jsonArray);
		inputPayloadMetadata.setAbortPolicy(abort ? new AbortOnError() : new ContinueOnError());
		return inputPayloadMetadata;
	}

	/**
	 * Construct the row list with the metadata
	 * 
	 * @param jsonArray
	 * @return
	 * @throws AppRegistryException
	 */
	private InputPayloadMetadata getObjectServiceRequestData(JsonArray jsonArray) throws AppRegistryException {
		LOGGER.debug(" Inside getObjectServiceRequestData()");
		InputPayloadMetadata inputPayloadMetadata = new InputPayloadMetadata();
		addRows(jsonArray, inputPayloadMetadata, 1);
		return inputPayloadMetadata;
	}

	/** Adds the rows of the array and of its nested arrays in order; returns the next uploaded order. */
	private int addRows(JsonArray jsonArray, InputPayloadMetadata inputPayloadMetadata, int index)
			throws AppRegistryException {
		for (JsonElement jsonElement : jsonArray) {
			if (jsonElement.isJsonArray()) {
				// Nested arrays are flattened depth-first and share one counter that starts at 1,
				// so [a, [b, c], d] numbers a=1, b=2, c=3, d=4, and the returned value is the next
				// free number.
				index = addRows(jsonElement.getAsJsonArray(), inputPayloadMetadata, index);
			} else {
				// An element that is neither an array nor an object makes Gson's getAsJsonObject
				// throw IllegalStateException, which ends the parse.
				Row row = createRow(jsonElement.getAsJsonObject());
				row.getMetadata().setUploadedOrder(index);
				inputPayloadMetadata.addRow(row);
				++index;
			}
		}
		return index;
	}

	/**
	 * Create the row with metadata
	 * 
	 * @param inputFieldJson
	 * @return
	 * @throws AppRegistryException
	 */

	private Row createRow(JsonObject inputFieldJson) throws AppRegistryException {

		LOGGER.debug(" Inside createRow()");
		RowMetadata metadata;
		Row row = prepareRowWithMetadata(inputFieldJson);
		metadata = row.getMetadata();
		ObjectMetadata objectMetadata = metadata.getObjectMetadata();
		List<ParentChildType> parentChildList = objectMetadata.getParentChildList();
		// Objects without parent relationships get no foreign-key entries at all.
		if (parentChildList != null && !parentChildList.isEmpty()) {
			for (ParentChildType parentChildType : parentChildList) {
				List<String> parentFieldTypes = parentChildType.getParentFieldTypes();
				JsonArray inputFkValues = new JsonArray();
				// Values are gathered in the order of the relationship's parent field list, and
				// fields missing from the row are skipped rather than filled with null. For fields
				// [a, b] and a row holding only b, the array is [b's value]. A row holding neither
				// field still records an empty array under the relationship name.
				for (String parentField : parentFieldTypes) {
					if (inputFieldJson.has(parentField)) {
						inputFkValues.add(inputFieldJson.get(parentField));
					}
				}
				metadata.setInputFkValue(parentChildType.getRelationshipName(), inputFkValues);
			}
		
		}
		return row;
	}

}
