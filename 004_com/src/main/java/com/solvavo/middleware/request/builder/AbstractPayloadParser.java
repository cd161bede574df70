/*
 * Turns one JSON input-field object into a Row that is ready for an operation strategy. The
 * "_metadata" block is taken out of the object and may be XSS-checked. Object name and operation
 * come from that block or, failing that, from the RequestContext. A RowMetadata is then built with
 * a primary key taken from the object's declared keys. The full constructor also writes the body
 * and query params to the device request log bean that the request carries.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.commons.xss.XSSValidator;
import com.solvavo.middleware.common.ServerProperties;
import com.solvavo.middleware.datasourcelogs.DeviceRequestData;
import com.solvavo.middleware.exceptions.XssException;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.solvavo.middleware.objservices.runtime.request.PrimaryKey;
import com.solvavo.middleware.registry.AppRegistryException;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractPayloadParser implements PayloadParser {

	private static final Logger LOGGER = Logger.getLogger(AbstractPayloadParser.class);
	private final RequestContext context;
	private final HttpServletRequest httpServletRequest;
	private final HttpServletResponse httpServletResponse;

	private XSSValidator xssValidator;

	private JsonElement totalPayload;
	private Map<String, String> queryParams;

	/**
	 * The request must carry a DeviceRequestData under "DeviceReqLogBean", and totalPayload must
	 * be non-null. Otherwise the cast result or toString call throws a NullPointerException before
	 * the parser is usable.
	 */
	public AbstractPayloadParser(HttpServletRequest httpServletRequest, RequestContext context, HttpServletResponse httpServletResponse,
	    JsonElement totalPayload, Map<String, String> queryParams, XSSValidator xssValidator) {
		this(httpServletRequest, context, httpServletResponse);
		this.totalPayload = totalPayload;
		this.queryParams = queryParams;
		this.xssValidator = xssValidator;
		DeviceRequestData deviceRequestData = (DeviceRequestData) httpServletRequest.getAttribute("DeviceReqLogBean");
		deviceRequestData.setBodyJson(this.totalPayload.toString());
		deviceRequestData.setQueryParams(this.queryParams);

	}

	/**
	 * Leaves payload, query params and the XSS validator unset and writes nothing to the device
	 * request log bean.
	 */
	public AbstractPayloadParser(HttpServletRequest httpServletRequest, RequestContext context, HttpServletResponse httpServletResponse) {
		this.httpServletRequest = httpServletRequest;
		this.httpServletResponse = httpServletResponse;
		this.context = context;
	}

	/**
	 * getMetadata runs first because it removes "_metadata" from inputFieldJson. The primary key
	 * and the Row then see only data fields. Example: {"id":1,"_metadata":{"action":"update"}}
	 * yields row data {"id":1,...} with operationId "update".
	 */
	protected Row prepareRowWithMetadata(JsonObject inputFieldJson) throws AppRegistryException, XssException {
		LOGGER.D().debugLog(Logger.T, "Inside prepareRowWithMetadata()");
		JsonObject metadataObj = getMetadata(inputFieldJson);
		// With no "object" key, the object named by the request context is used.
		String objectName = metadataObj.has("object") ? metadataObj.get("object").getAsString() : context.getObjectId();
		String operationId = getOperationId(metadataObj);
		RowMetadata metadata = prepareRowMetadata(inputFieldJson, metadataObj, objectName, operationId);
		Row row = new Row(inputFieldJson);
		row.setMetadata(metadata);
		row.setValue("appID", context.getAppId());
		row.setValue("X-Kony-API-Version", context.getAppVersion().getVersion());
		// Runs after the metadata is built because the service id is derived from the object name,
		// the operation id and the metadata.
		RowUtil.setServiceId(context, objectName, operationId, metadata, row);
		row.setValue("objectID", objectName);
		row.setValue("operationId", operationId);
		row.setStrategy(RowUtil.getOperationStratergyByOperationId(operationId));
		return row;
	}

	public JsonElement getTotalPayload() {
		return totalPayload;
	}

	Map<String, String> getQueryParams() {
		return queryParams;
	}

	RequestContext getRequestContext() {
		return context;
	}

	HttpServletRequest getHttpServletRequest() {
		return httpServletRequest;
	}

	HttpServletResponse getHttpServletResponse() {
		return httpServletResponse;
	}

	private String getOperationId(JsonObject metadataObj) {
		return metadataObj.has("action") ? metadataObj.get("action").getAsString() : context.getDefaultOperation();
	}

	private JsonObject getMetadata(JsonObject inputFieldJson) throws XssException {
		JsonObject metadataObj = PayloadParserUtil.getAndRemove(inputFieldJson, "_metadata");
		// The XSS check covers the whole serialized metadata block, and only when one was sent and
		// the server property enables it. An XssException propagates out of
		// prepareRowWithMetadata.
		boolean isXSSEnabled = ServerProperties.PAYLOAD_METADATA_XSSFILTER_ENABLED.getFromConfig();
		if (metadataObj == null) {
			// An absent block becomes an empty object, so later has() checks fall back to context
			// defaults instead of failing on null.
			metadataObj = new JsonObject();
		} else if (isXSSEnabled) {
			xssValidator.doXSSCheck(metadataObj.toString());
		}
		return metadataObj;
	}

	private RowMetadata prepareRowMetadata(JsonObject inputFieldJson, JsonObject metadataObj, String objectName, String operationId) {
		ObjectMetadata objectMetadata = context.getAppMetadata().getObjectMetadata(objectName);
		// Key values are read from the remaining field JSON using the primary key names declared
		// in the object metadata.
		PrimaryKey primaryKey = PrimaryKey.extractPK(objectMetadata.getPrimaryKeys(), inputFieldJson);
		RowMetadata metadata = new RowMetadata(objectMetadata, objectName);
		metadata.setOperationId(operationId);
		metadata.setPrimaryKey(primaryKey);
		metadata.setAppVersion(context.getAppVersion());
		// The operation id is stored both as operationId and as action. Conflict resolvers later
		// compare getAction() to decide how to respond.
		metadata.setAction(operationId);
		// checksum and rowId are optional and are copied only when present in the metadata block.
		if (metadataObj.has("checksum")) {
			metadata.setCheckSum(metadataObj.get("checksum").getAsString());
		}
		if (metadataObj.has("rowId")) {
			metadata.setRowId(metadataObj.get("rowId"));
		}
		return metadata;
	}
}
