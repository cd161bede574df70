/*
 * Turns a bulk-upload JSON payload into object-service request data. parse builds that request
 * data around input payload metadata, which prepareInputPayloadMetadata fills with one row per
 * JSON object plus an abort policy. The payload may be an array, an object holding a "records"
 * array and an "abortonError" flag, or a single object taken as a one-row batch. Rows are numbered
 * in upload order, nested arrays included, and each row keeps the parent-field values it carries
 * for every parent-child relationship of its object.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.commons.xss.XSSValidator;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.XssException;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.solvavo.middleware.objservices.runtime.metadata.ParentChildType;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.request.parser.RequestData;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BulkUploadPayloadParser extends AbstractPayloadParser {

	private static final Logger LOGGER = Logger.getLogger(BulkUploadPayloadParser.class);

	public BulkUploadPayloadParser(HttpServletRequest httpServletRequest, RequestContext context,
			HttpServletResponse httpServletResponse, JsonElement totalPayload, Map<String, String> queryParams,
			XSSValidator xssValidator) {
		super(httpServletRequest, context, httpServletResponse, totalPayload, queryParams, xssValidator);
	}

	@Override
	public RequestData parse() throws AppRegistryException, MiddlewareException, Exception {
		LOGGER.D().debugLog(Logger.T, " Inside parse()");

		RequestContext context = getRequestContext();
		ObjectServiceRequestData objectServiceRequestData = new ObjectServiceRequestData(
				context.getAppMetadata());
		JsonElement inputPayload = getTotalPayload();
		// The metadata is built first, then gets the app's child-to-parent list and the query
		// parameters before it is attached to the request data.
		InputPayloadMetadata payloadMetadata = prepareInputPayloadMetadata(inputPayload, context);
		payloadMetadata.setParentChildListByChildObjectname(
				context.getAppMetadata().getParentChildListByChildObjectname());
		payloadMetadata.setJsonQueryParam(getQueryParams());

		objectServiceRequestData.setHttpServletRequest(getHttpServletRequest());
		objectServiceRequestData.setHttpServletResponse(getHttpServletResponse());
		objectServiceRequestData.setInputPayloadMetadata(payloadMetadata);
		context.setRequestCacheSupported(true);
		// The rows run one by one through the bulk strategy, so, as for a bulk request in
		// BulkOperationRequestValidator, the service's response pass-through does not apply.
		context.setResponsePassThrough(false);
		return objectServiceRequestData;
	}

	public InputPayloadMetadata prepareInputPayloadMetadata(JsonElement inputJsonElement, RequestContext context)
			throws AppRegistryException, XssException {
		LOGGER.D().debugLog(Logger.T, " Inside prepareObjectServiceRequestData()");
		// Stays false for plain arrays and for objects without the flag, which gives
		// ContinueOnError.
		boolean abort = false;
		JsonArray jsonArray = null;
		if (inputJsonElement.isJsonArray()) {
			jsonArray = inputJsonElement.getAsJsonArray();
		} else if (inputJsonElement.isJsonObject()) {
			JsonObject jsonObject = inputJsonElement.getAsJsonObject();
			// Boolean.valueOf is true only for the text "true" in any case, so a JSON true or
			// "TRUE" aborts while "yes" or 1 does not.
			abort = jsonObject.has("abortonError")
					&& Boolean.valueOf(jsonObject.get("abortonError").getAsString());
			if (jsonObject.has("records")) {
				JsonElement element = jsonObject.get("records");
				// Gson throws IllegalStateException here if "records" is not an array.
				jsonArray = element.getAsJsonArray();
			} else {
				// Without "records" the whole object becomes one row, any "abortonError" key
				// staying among its fields.
				jsonArray = new JsonArray();
				jsonArray.add(inputJsonElement);
			}
		}
		InputPayloadMetadata inputPayloadMetadata = getObjectServiceRequestData(jsonArray);
		// One policy covers the whole batch.
		inputPayloadMetadata.setAbortPolicy(abort ? new AbortOnError() : new ContinueOnError());
		return inputPayloadMetadata;
	}

	private InputPayloadMetadata getObjectServiceRequestData(JsonArray jsonArray)
			throws AppRegistryException, XssException {
		LOGGER.D().debugLog(Logger.T, " Inside getObjectServiceRequestData()");
		InputPayloadMetadata inputPayloadMetadata = new InputPayloadMetadata();
		// Uploaded order is 1-based and counts object elements, nested arrays included, e.g.
		// [obj, [obj], obj] gives orders 1, 2 and 3.
		addRows(jsonArray, inputPayloadMetadata, 1);
		return inputPayloadMetadata;
	}

	/** Adds the rows of the array and of its nested arrays in order; returns the next uploaded order. */
	private int addRows(JsonArray jsonArray, InputPayloadMetadata inputPayloadMetadata, int index)
			throws AppRegistryException, XssException {
		for (JsonElement jsonElement : jsonArray) {
			if (jsonElement.isJsonArray()) {
				// The recursive call returns the next free order, so numbering runs on across
				// nesting instead of restarting.
				index = addRows(jsonElement.getAsJsonArray(), inputPayloadMetadata, index);
			} else {
				// A primitive or null array element makes getAsJsonObject throw
				// IllegalStateException.
				Row row = createRow(jsonElement.getAsJsonObject());
				row.getMetadata().setUploadedOrder(index);
				inputPayloadMetadata.addRow(row);
				index++;
			}
		}
		return index;
	}

	private Row createRow(JsonObject inputFieldJson) throws AppRegistryException, XssException {
		LOGGER.D().debugLog(Logger.T, " Inside createRow()");
		// The inherited helper supplies the row together with its object metadata, which holds the
		// relationship list read below.
		Row row = prepareRowWithMetadata(inputFieldJson);
		RowMetadata metadata = row.getMetadata();
		ObjectMetadata objectMetadata = metadata.getObjectMetadata();
		List<ParentChildType> parentChildList = objectMetadata.getParentChildList();
		// Objects without relationships get no foreign-key values at all.
		if (parentChildList != null && !parentChildList.isEmpty()) {
			for (ParentChildType parentChildType : parentChildList) {
				List<String> parentFieldTypes = parentChildType.getParentFieldTypes();
				JsonArray inputFkValues = new JsonArray();
				for (String parentField : parentFieldTypes) {
					// Only fields present in the input are kept, in parent-field order, e.g.
					// parent fields [a, b] with only b sent gives [value of b].
					if (inputFieldJson.has(parentField)) {
						inputFkValues.add(inputFieldJson.get(parentField));
					}
				}
				// A relationship whose fields are all absent still gets an empty array.
				metadata.setInputFkValue(parentChildType.getRelationshipName(), inputFkValues);
			}
		}
		return row;
	}
}
