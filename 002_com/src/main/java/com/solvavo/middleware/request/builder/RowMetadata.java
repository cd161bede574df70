/*
 * Holds the per-row state that travels with a Row or RowList while a request is built: the
 * object's metadata and name, the checksum, the primary key, foreign-key values per relationship,
 * status and error details, and counters. Row.getValue creates instances from an ObjectMetadata
 * and a key, Row.setValue reads the processing strategy and bumps the column count, and
 * getAsJsonObject turns the status fields into a small JSON summary. Several setters are
 * package-private, so only classes in this package can fill in the operation, key, error and
 * foreign-key fields.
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

import org.apache.commons.lang.StringUtils;

@SuppressWarnings("WeakerAccess")
public class RowMetadata {

    private  String operationId;
    private  String objectName;
    private  ObjectMetadata objectMetadata;
    /**
     * Kept as a builder so callers can append to the live value through getCheckSumAsStringBuffer,
     * and getCheckSum then shows the appended text.
     */
    private  StringBuilder checkSum;
    private  PrimaryKey primaryKey;
    /**
     * One array per relationship name; initialised here, so lookups never meet a null map.
     */
    private  Map<String, JsonArray> fkValueByRelationshipName = new HashMap<>();
    private  AppVersion appVersion;
    private  String errMsg;
    private  String action;
    private  int uploadedOrder;
    private JsonElement rowId;
    private  Long httpStatusCode;
    private  Long opstatus;
    private  long objectMaxDeltaValue;
    private boolean isRootNode = false;
    /**
     * Starts at 0 and only goes up through incrementNumberOfColumnsInResponse; nothing here resets
     * it.
     */
    private int numberOfColumnsInResponse;
    private RowProcessingStrategy rowSummaryStrategy;



    /**
     * Every field not set here keeps its default, including a null strategy. Row.setValue
     * dereferences that strategy, so it must be set before values are added.
     */
    public RowMetadata(ObjectMetadata objectMetadata,String objectName){
        this.objectMetadata=objectMetadata;
        this.objectName=objectName;
    }

    /**
     * Leaves objectMetadata null, and getAsJsonObject dereferences it, so setObjectMetadata must
     * be called before a summary is built.
     */
    public RowMetadata(){

    }

    /**
     * Set the operationId into the metdata
     * @param operationId
     **/
    void setOperationId(String operationId) {
        this.operationId = operationId;
    }

     /**
     * Set the objectMetadata of the row
     * @param objectMetadata
     **/
    public void setObjectMetadata(ObjectMetadata objectMetadata) {
        this.objectMetadata = objectMetadata;
    }

    public String getOperationId() {
        return this.operationId;
    }

    public ObjectMetadata getObjectMetadata() {
        return this.objectMetadata;
    }

    public void setCheckSum(String checkSum) {
        // A fresh builder replaces any earlier one. Because StringBuilder.append(null) writes the
        // text "null", passing null makes getCheckSum return "null" rather than null.
        this.checkSum = new StringBuilder().append(checkSum);
    }

    /**
     * Set Primary Key Object into the metdata
     * @param primaryKey
     **/
    void setPrimaryKey(PrimaryKey primaryKey) {
        this.primaryKey =  primaryKey;
    }
    
    public String getCheckSum() {
        return checkSum != null ? checkSum.toString() : null;
    }

    /**
     * Returns the stored builder itself, or null if setCheckSum was never called.
     */
    public StringBuilder getCheckSumAsStringBuffer() {
        return checkSum;
    }

    public PrimaryKey getPrimaryKey() {
        return this.primaryKey;
    }

    public String getObjectName() {
        return this.objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    void setInputFkValue(String relationshipName, JsonArray fkValues){
        // A repeated relationship name replaces the earlier array; getFkValues returns null for a
        // name never set.
        fkValueByRelationshipName.put(relationshipName,fkValues);
    }

    void setAppVersion(AppVersion appVersion) {
        this.appVersion = appVersion;
    }

    /** @return the appversion of this metadata */
    public AppVersion getAppVersion() {
        return appVersion;
    }

    /**
     *
     * @param relationshipName key of the relationship name
     * @return RelationShip fk values
     */
    public JsonArray getFkValues(String relationshipName){
        return this.fkValueByRelationshipName.get(relationshipName);
    }

    /**
     *  Error message set in rowmetadata
     * @return
     */
    public String getErrMsg() {
        return this.errMsg;
    }

    void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    /**
     * @return rowmetadata in json format
     */
    public JsonObject getAsJsonObject() {
        // Chooses the layout from objectMetadata.isOffline(); the offline form is the online one
        // plus two fields.
        return objectMetadata.isOffline() ? getOfflineRowMetadata() : getOnlineRowMetadata();
    }

    private JsonObject getOnlineRowMetadata() {
        JsonObject onlineRowMetadata = new JsonObject();
        // rowId is written only when set, and errmsg only when it is not blank, so null, "" and "
        // " are all left out.
        if (getRowId() != null) {
            onlineRowMetadata.add("rowId", getRowId());
        }
        if(StringUtils.isNotBlank(this.getErrMsg())) {
            onlineRowMetadata.addProperty("errmsg", this.getErrMsg());
        }
        // Always written. Gson stores a null Long as JSON null, so the key is present even when no
        // status was set.
        onlineRowMetadata.addProperty("opstatus", getOpstatus());
        return onlineRowMetadata;
    }

    private JsonObject getOfflineRowMetadata() {
        // Starts from the online summary and adds action and checksum. For example, with only
        // opstatus 0 and action "x" set, the result is
        // {"opstatus":0,"action":"x","checksum":null}.
        JsonObject rowMetadata = this.getOnlineRowMetadata();
        rowMetadata.addProperty("action", this.getAction());
        rowMetadata.addProperty("checksum", this.getCheckSum());
        return rowMetadata;
    }

    public String getAction() {
        return this.action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public int getUploadedOrder() {
        return this.uploadedOrder;
    }

    public void setUploadedOrder(int uploadedOrder) {
        this.uploadedOrder = uploadedOrder;
    }

    public JsonElement getRowId() {
        return rowId;
    }

    public void setRowId(JsonElement rowIds) {
        this.rowId = rowIds;
    }

    public void setOpstatus(Long opstatus) {
        this.opstatus = opstatus;
    }
    public void setHttpStatusCode(Long httpStatusCode) {
        this.httpStatusCode = httpStatusCode;
    }
    /**
     * Kept but never written by getAsJsonObject; only package code can read it.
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

    public void setRootNode(boolean rootNode) {
        isRootNode = rootNode;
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

	/**
	 * Called by Row.setValue once for each primitive written with a known field datatype. Rows
	 * built by a RowList share one instance, so their counts add up here.
	 */
	public void incrementNumberOfColumnsInResponse() {
		this.numberOfColumnsInResponse ++;
	}
}
