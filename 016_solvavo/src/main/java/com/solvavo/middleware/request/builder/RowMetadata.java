/*
 * Carries the per-row outcome of an object-service request. The builder code fills in identifiers,
 * the primary key, foreign-key values, status and error text, and getAsJsonObject turns a subset
 * of them into the row's entry in the response. Offline objects get two extra fields, action and
 * checksum, on top of the online fields rowId, errmsg and opstatus. objectMetadata must be set,
 * through the constructor or its setter, before serializing. Several setters are package-private,
 * so only this package can change those values.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.solvavo.middleware.objservices.runtime.request.PrimaryKey;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * This class holds the metadata of each row which helps in providing the entire
 * response of the request that was made to the server.
 */
public class RowMetadata {

    private String operationId;
    private String objectName;
    private ObjectMetadata objectMetadata;
    /**
     * Kept as a StringBuilder so callers holding getCheckSumAsStringBuffer can append in place.
     * getCheckSum then returns the text including those appends.
     */
    private StringBuilder checkSum;
    private PrimaryKey primaryKey;
    /**
     * Setting the same relationship name twice replaces the earlier array.
     */
    private Map<String, JsonArray> fkValueByRelationshipName = new HashMap<String, JsonArray>();
    private AppVersion appVersion;
    private String errMsg;
    private String action;
    private int uploadedOrder;
    private JsonElement rowId;
    private Long httpStatusCode;
    private Long opstatus;
    /**
     * Primitive fields such as this one and uploadedOrder read as zero until they are set.
     */
    private long objectMaxDeltaValue;
    private boolean isRootNode = false;
    private int numberOfColumnsInResponse;
    private RowProcessingStrategy rowSummaryStrategy;

    public RowMetadata() {
    }

    public RowMetadata(ObjectMetadata objMetadata, String objectName) {
        this.objectMetadata = objMetadata;
        this.objectName = objectName;
    }

    void setOperationId(String operationId) {
        this.operationId = operationId;
    }


    public void setObjectMetadata(ObjectMetadata objMetadata) {
        this.objectMetadata = objMetadata;
    }

    public String getOperationId() {
        return operationId;
    }

    public ObjectMetadata getObjectMetadata() {
        return objectMetadata;
    }

    public void setCheckSum(String checkSum) {
        // Replaces any earlier builder. A null argument is appended as the text "null" rather than
        // leaving the checksum null.
        this.checkSum = new StringBuilder().append(checkSum);
    }

    void setPrimaryKey(PrimaryKey primaryKey) {
        this.primaryKey = primaryKey;
    }

    public String getCheckSum() {
        // Null only when setCheckSum has never been called.
        return checkSum != null ? checkSum.toString() : null;
    }

    public StringBuilder getCheckSumAsStringBuffer() {
        return checkSum;
    }


    public PrimaryKey getPrimaryKey() {
        return primaryKey;
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    void setInputFkValue(String relationshipName, JsonArray fkValues) {
        fkValueByRelationshipName.put(relationshipName, fkValues);
    }

    void setAppVersion(AppVersion appVersion) {
        this.appVersion = appVersion;
    }

    public AppVersion getAppVersion() {
        return appVersion;
    }

    public JsonArray getFkValues(String relationName) {
        // Returns null for a relationship with no stored values.
        return fkValueByRelationshipName.get(relationName);
    }

    public String getErrMsg() {
        return errMsg;
    }

    void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public JsonObject getAsJsonObject() {
        // Throws a NullPointerException if objectMetadata was never set.
        if (objectMetadata.isOffline()) {
            return getOfflineRowMetadata();
        }
        return getOnlineRowMetadata();
    }

    private JsonObject getOnlineRowMetadata() {
        final JsonObject onlineRowMetadata = new JsonObject();
        // rowId is left out when null, and errmsg is left out when null, empty or whitespace.
        if (getRowId() != null) {
            onlineRowMetadata.add("rowId", getRowId());
        }
        if (StringUtils.isNotBlank(getErrMsg())) {
            onlineRowMetadata.addProperty("errmsg", getErrMsg());
        }
        // Always written, even when opstatus is null, in which case Gson stores a JSON null.
        onlineRowMetadata.addProperty("opstatus", getOpstatus());
        return onlineRowMetadata;
    }

    private JsonObject getOfflineRowMetadata() {
        // Starts from the online fields and adds action and checksum. Null values for these are
        // stored by Gson as JSON nulls, not left out.
        final JsonObject rowMetadata = getOnlineRowMetadata();
        rowMetadata.addProperty("action", getAction());
        rowMetadata.addProperty("checksum", getCheckSum());
        return rowMetadata;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public int getUploadedOrder() {
        return uploadedOrder;
    }

    public void setUploadedOrder(int order) {
        this.uploadedOrder = order;
    }

    public JsonElement getRowId() {
        return rowId;
    }

    public void setRowId(JsonElement rowId) {
        this.rowId = rowId;
    }

    public void setOpstatus(Long opstatus) {
        this.opstatus = opstatus;
    }

    public void setHttpStatusCode(Long httpStatusCode) {
        this.httpStatusCode = httpStatusCode;
    }

    /**
     * Package-private and not written by getAsJsonObject, so it stays internal to this package.
     */
    Long getHttpStatusCode() {
        return httpStatusCode;
    }

    Long getOpstatus() {
        return opstatus;
    }

    public long getObjectMaxDeltaValue() {
        return objectMaxDeltaValue;
    }

    public void setObjectMaxDeltaValue(long objectMaxDeltaValue) {
        this.objectMaxDeltaValue = objectMaxDeltaValue;
    }

    public boolean isRootNode() {
        return isRootNode;
    }

    public void setRootNode(boolean isRootNode) {
        this.isRootNode = isRootNode;
    }

    public RowProcessingStrategy getRowSummaryStrategy() {
        return rowSummaryStrategy;
    }

    public void setRowSummaryStrategy(RowProcessingStrategy rowSummaryStrategy) {
        this.rowSummaryStrategy = rowSummaryStrategy;
    }

    public int getNumberOfColumnsInResponse() {
        return numberOfColumnsInResponse;
    }

    public void incrementNumberOfColumnsInResponse() {
        // Has no setter or reset, so the count starts at zero and only grows by one per call for
        // the life of the object.
        this.numberOfColumnsInResponse++;
    }
}
