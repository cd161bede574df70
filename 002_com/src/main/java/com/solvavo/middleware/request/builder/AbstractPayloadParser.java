/*
 * Base payload parser that holds the request context and servlet objects. It turns each input JSON
 * object into a Row whose metadata comes from the object's _metadata block, with request-context
 * defaults for object name and operation. Each Row also carries request-level values, a service id
 * and an operation strategy chosen by operation id. The full constructor records the whole body
 * and the query parameters on the DeviceRequestData bean stored as a request attribute.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solvavo.middleware.datasourcelogs.DeviceRequestData;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.solvavo.middleware.objservices.runtime.request.PrimaryKey;
import com.solvavo.middleware.registry.AppRegistryException;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractPayloadParser implements PayloadParser {
    private static final Logger LOGGER = LogManager.getLogger(AbstractPayloadParser.class);

    protected RequestContext context;

    protected HttpServletRequest httpServletRequest;

    protected HttpServletResponse httpServletResponse;

    private JsonElement totalPayload;
    private Map<String, String> queryParams;

    /**
     * Requires a DeviceRequestData in the DeviceReqLogBean request attribute and non-null
     * totalPayload and queryParams, otherwise a NullPointerException is thrown after the fields
     * are set.
     */
    public AbstractPayloadParser(HttpServletRequest httpServletRequest, RequestContext context, HttpServletResponse httpServletResponse, JsonElement totalPayload, Map<String, String> queryParams) {
        this(httpServletRequest, context, httpServletResponse);
        this.totalPayload = totalPayload;
        this.queryParams = queryParams;
        DeviceRequestData deviceRequestData = (DeviceRequestData) httpServletRequest.getAttribute("DeviceReqLogBean");
        deviceRequestData.setBody(totalPayload.toString());
        deviceRequestData.setQueryParams(queryParams.toString());
    }

    /**
     * Leaves totalPayload and queryParams null and does not touch the device request log.
     */
    public AbstractPayloadParser(HttpServletRequest httpServletRequest, RequestContext context, HttpServletResponse httpServletResponse) {
        this.httpServletRequest = httpServletRequest;
        this.httpServletResponse = httpServletResponse;
        this.context = context;
    }

    /**
     * Reads the _metadata block through getAndRemove, falling back to an empty object when it is
     * missing. Object name defaults to the context's object id and operation to its default
     * operation. For example, {name:"a",_metadata:{action:"create"}} in a context for Account
     * gives object Account with operationId and action both "create". The raw operation text is
     * used as the action without OperationEnum mapping.
     */
    protected Row prepareRowWithMetadata(JsonObject inputFieldJson) throws AppRegistryException {
        LOGGER.debug(" Inside prepareRowWithMetadata()");
        JsonObject metadataObj = PayloadParserUtil.getAndRemove(inputFieldJson, "_metadata");
        if (metadataObj == null) {
            metadataObj = new JsonObject();
        }
        String key = "object";
        String objectName = metadataObj.has(key) ? metadataObj.get(key).getAsString() : context.getObjectId();
        key = "action";
        String operationId = metadataObj.has(key) ? metadataObj.get(key).getAsString() : context.getDefaultOperation();
        // The object name must be known to the app metadata; the primary key below is extracted
        // using that object's key field names.
        ObjectMetadata objectMetadata = context.getAppMetadata().getObjectMetadata(objectName);
        PrimaryKey primaryKey = PrimaryKey.extractPK(objectMetadata.getPrimaryKeys(), inputFieldJson);
        RowMetadata metadata = new RowMetadata(objectMetadata, objectName);
        metadata.setOperationId(operationId);
        if (metadataObj.has("checksum"))
            metadata.setCheckSum(metadataObj.get("checksum").getAsString());
        metadata.setPrimaryKey(primaryKey);
        metadata.setAppVersion(context.getAppVersion());
        metadata.setAction(operationId);
        if (metadataObj.has("rowId"))
            metadata.setRowId(metadataObj.get("rowId"));

        Row row = new Row(inputFieldJson);
        row.setMetadata(metadata);
        // Request-level values are stored on the row alongside its fields, with the service id set
        // through RowUtil between them.
        row.setValue("appID", context.getAppId());
        row.setValue("X-Kony-API-Version", context.getAppVersion().getVersion());
        RowUtil.setServiceId(context, objectName, operationId, metadata, row);
        row.setValue("objectID", objectName);
        row.setValue("operationId", operationId);
        // The operation id alone decides which OperationStrategy will later process this row.
        row.setStrategy(RowUtil.getOperationStratergyByOperationId(operationId));
        return row;
    }

    public JsonElement getTotalPayload() {
        return totalPayload;
    }

    /**
     * Package-private, so only parsers in this package can read the query parameters.
     */
    Map<String, String> getQueryParams() {
        return queryParams;
    }

}
