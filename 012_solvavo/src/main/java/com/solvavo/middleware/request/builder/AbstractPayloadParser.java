/*
 * Base payload parser that holds the request context and the servlet request and response, and
 * turns one input JSON object into a Row for an operation strategy. The five-argument constructor
 * also records the body, query parameters and URL on the request's DeviceRequestData bean and logs
 * them. The three-argument constructor stores only the request, response and context.
 * prepareRowWithMetadata resolves the object name and operation from the row's _metadata or from
 * the context defaults, then builds the RowMetadata and the routing values carried on the row.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.config.DevicePayloadLogger;
import com.solvavo.middleware.datasourcelogs.DeviceRequestData;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.solvavo.middleware.objservices.runtime.request.PrimaryKey;
import com.solvavo.middleware.registry.AppRegistryException;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Abstract PayloadParser with the basic implementation of parsing the payload
 * and building the Row.
 */
public abstract class AbstractPayloadParser implements PayloadParser {

	private static final Logger LOGGER = Logger.getLogger(AbstractPayloadParser.class);
	// Contains the request context - application id, version, object metadata
	protected RequestContext context;
	protected HttpServletRequest httpServletRequest;
	protected HttpServletResponse httpServletResponse;
	/**
	 * Set only by the five-argument constructor; null when the three-argument one is used.
	 */
	private JsonElement totalPayload;
	private Map<String, String> queryParams;

	/**
	 * Creates a parser for an already parsed payload and records the request
	 * data for device logging.
	 */
	public AbstractPayloadParser(HttpServletRequest httpServletRequest, RequestContext rc,
			HttpServletResponse httpResponse, JsonElement totalPayload, Map<String, String> queryParams) {
		this(httpServletRequest, rc, httpResponse);
		this.totalPayload = totalPayload;
		this.queryParams = queryParams;

		// set request data for device logging
		DeviceRequestData deviceRequestData = (DeviceRequestData) httpServletRequest.getAttribute("DeviceReqLogBean");
		deviceRequestData.setBody(this.totalPayload.toString());
		deviceRequestData.setQueryParams(this.queryParams.toString());
		deviceRequestData.setRequestUrl(httpServletRequest.getRequestURL().toString());

		DevicePayloadLogger.log("Device request queryParams : %s", this.queryParams.toString());
		DevicePayloadLogger.log("Device Payload Raw Request Body : %s", this.totalPayload.toString());
	}

	public AbstractPayloadParser(HttpServletRequest httpServletRequest, RequestContext rc,
			HttpServletResponse httpResponse) {
		this.httpServletRequest = httpServletRequest;
		this.httpServletResponse = httpResponse;
		this.context = rc;
	}

	/**
	 * Builds a Row from the input JSON. Without an action in the metadata, the
	 * context's default operation is used.
	 */
	protected Row prepareRowWithMetadata(JsonObject inputFieldJson) throws AppRegistryException {
		LOGGER.debug(" Inside prepareRowWithMetadata()");
		JsonObject metadataObj = PayloadParserUtil.getAndRemove(inputFieldJson, "_metadata");
		// A missing _metadata is treated as empty, so the object name and operation fall back to
		// the context.
		if (metadataObj == null) {
			metadataObj = new JsonObject();
		}
		String objectName;
		String key = "object";

		objectName = metadataObj.has(key) ? metadataObj.get(key).getAsString() : context.getObjectId();
		OperationEnum operationEnum;
		String operationId;
		key = "action";

		// With an explicit action X, operationId and action are both X, and valueOf throws
		// IllegalArgumentException for an unknown name. With the default, operationId is the
		// enum's operation name while action is its constant name, and these two can differ.
		if (metadataObj.has(key)) {
			operationId = metadataObj.get(key).getAsString();
			operationEnum = OperationEnum.valueOf(operationId);
		} else {
			operationEnum = context.getDefaultOperation();
			operationId = operationEnum.getOperationName();
		}
		ObjectMetadata objectMetadata = context.getAppMetadata().getObjectMetadata(objectName);
		PrimaryKey primaryKey = PrimaryKey.extractPK(objectMetadata.getPrimaryKeys(), inputFieldJson);
		RowMetadata metadata = new RowMetadata(objectMetadata, objectName);
		metadata.setOperationId(operationId);

		// checksum and rowId are copied only when present; otherwise the metadata leaves them
		// unset.
		if (metadataObj.has("checksum")) {
			metadata.setCheckSum(metadataObj.get("checksum").getAsString());
		}
		metadata.setPrimaryKey(primaryKey);
		metadata.setAppVersion(this.context.getAppVersion());
		metadata.setAction(operationEnum.name());
		if (metadataObj.has("rowId")) {
			metadata.setRowId(metadataObj.get("rowId"));
		}
		Row row = new Row(inputFieldJson);
		row.setMetadata(metadata);
		// These values, together with the service id RowUtil resolves from the object and
		// operation, travel with the row for the downstream request.
		row.setValue("appID", this.context.getAppId());
		row.setValue("X-Kony-API-Version", this.context.getAppVersion().getVersion());
		RowUtil.setServiceId(this.context, objectName, operationId, metadata, row);
		row.setValue("objectID", objectName);
		row.setValue("operationId", operationId);
		// The operation enum supplies the strategy, so the resolved action decides which strategy
		// handles this row.
		row.setStrategy(operationEnum.getStrategy());
		return row;
	}

	public JsonElement getTotalPayload() {
		return totalPayload;
	}

	/**
	 * Package-private accessor; null unless the five-argument constructor was used.
	 */
	Map<String, String> getQueryParams() {
		return queryParams;
	}
}
