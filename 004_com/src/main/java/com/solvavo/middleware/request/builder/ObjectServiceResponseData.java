/*
 * Collects the outcome of each record in a bulk object request and renders the final JSON summary.
 * Successful and failed records are added to responseRecords, grouped by object name. Failed rows
 * that may still be claimed later are parked in two lookup maps: one keyed by object name and
 * primary key, the other by object name, relationship name and parent foreign-key values. Each put
 * into those maps also updates lastFailedRecord, which isAnyRecordFailed reads. getResponseInJson
 * must be called last: it first moves every still-parked primary-key row into the failure records,
 * then derives the status from the success and failure counters.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.appservices.common.util.ObjectServiceUtil;
import com.solvavo.middleware.appservices.common.util.ResponseStatusEnum;
import com.solvavo.middleware.objservices.runtime.metadata.ParentChildType;
import com.solvavo.middleware.objservices.runtime.request.PrimaryKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Hold responseRecords while processing bulk request.
 */
public class ObjectServiceResponseData {

    private static final Logger LOGGER = Logger.getLogger(ObjectServiceResponseData.class);
    /**
     * Key: represent object name<br>
     * Value: Response record
     */
    private final Map<String, ResponseRecord> responseRecords = new LinkedHashMap<>();

    /**
     * Key: represent object name<br>
     * Key: represent PK values<br>
     * Value: List of failed packet
     */
    private final Map<String, Map<PrimaryKey, List<Row>>> failedRowListByObjNameAndInPk = new LinkedHashMap<>();

    /**
     * Key: represent object name<br>
     * Key: represent relationship name<br>
     * Key: represent parent FK values<br>
     * Value: List of failed packet
     */
    private final Map<String, Map<String, Map<JsonArray, List<Row>>>> failedRowListByObjNameRelationshipNameAndInputFk = new HashMap<>();

    /**
     * Set by both put methods and by setLastFailedRecord. The get-and-remove methods leave it
     * unchanged, so it stays non-null once any failure is parked.
     */
    private Row lastFailedRecord;

    /**
     * Key: Child object name<br>
     * Value: List of parent-child
     */
    private Map<String, List<ParentChildType>> parentChildListByChildNameMap;

    private int failureCount;

    /**
     * Counts every reported record, including those added only through incrementTotalRecordCount,
     * so it can exceed successCount plus failureCount.
     */
    private int totalCount;

    private int successCount;

    /**
     * Holds whatever object setResponseStream supplied; this class never reads or builds it.
     */
    private Object response;

    /**
     * Key: PK values
     * 
     * @return failed Row if available else {@code null}
     */
    public List<Row> getFailedRowListByObjNameInputPk(String objectName, PrimaryKey requestPrimeryKey) {
	LOGGER.D().debugLog(Logger.T, " Inside getFailedRowListByObjNameInputPk()");
	Map<PrimaryKey, List<Row>> responsePkByInputPk = failedRowListByObjNameAndInPk.get(objectName);
	// Returns null both when the object has no parked failures and when this key has none. The
	// list is left in the map.
	return (responsePkByInputPk != null) ? responsePkByInputPk.get(requestPrimeryKey) : null;
    }

    /**
     * Get failedRow and remove instantly from memory
     * 
     * @param objectName
     * @param requestPrimeryKey
     */
    public List<Row> getAndRemoveFailedRowList(String objectName, PrimaryKey requestPrimeryKey) {
	LOGGER.D().debugLog(Logger.T, " Inside getAndRemoveFailedRowList()");
	Map<PrimaryKey, List<Row>> responsePkByInputPk = failedRowListByObjNameAndInPk.get(objectName);
	if (responsePkByInputPk != null) {
	    List<Row> list = responsePkByInputPk.get(requestPrimeryKey);
	    // Remove failed packet as we have already retrieved it
	    responsePkByInputPk.remove(requestPrimeryKey);
	    return list;
	}
	return null;
    }

    /**
     * Key: PK values
     * 
     * @param objectName
     * @param requestPrimeryKey
     * @param responseRow:
     */
    public void putFailedRowListWithObjNameInputPk(String objectName, PrimaryKey requestPrimeryKey, Row responseRow) {
	LOGGER.D().debugLog(Logger.T, " Inside putFailedRowListWithObjNameInputPk()");
	// Recorded before the row is stored, so isAnyRecordFailed turns true on the first parked
	// failure.
	lastFailedRecord = responseRow;
	Map<PrimaryKey, List<Row>> responseRowByRequestPk = failedRowListByObjNameAndInPk.get(objectName);
	List<Row> rowList = null;
	if (responseRowByRequestPk == null) {
	    // Initialize
	    responseRowByRequestPk = new LinkedHashMap<>();
	    rowList = new ArrayList<>();
	    responseRowByRequestPk.put(requestPrimeryKey, rowList);
	    failedRowListByObjNameAndInPk.put(objectName, responseRowByRequestPk);
	} else {
	    rowList = responseRowByRequestPk.get(requestPrimeryKey);
	    if (rowList == null) {
		rowList = new ArrayList<>();
		responseRowByRequestPk.put(requestPrimeryKey, rowList);
	    }
	}
	// Appends rather than replaces, so repeated failures for one key build up in the same list.
	rowList.add(responseRow);
    }

    /**
     * Key: object name<br>
     * Key: relationship name.<br>
     * Key: parent FK<br>
     * 
     * @return failed Row if available else {@code null}
     */
    public List<Row> getFailedRowListByObjNameRelationshipNameInputFk(String objectName, String relationshipName, JsonArray fkValues) {
	LOGGER.D().debugLog(Logger.T, " Inside getFailedRowListByObjNameRelationshipNameInputFk()");
	List<Row> rowList = null;
	Map<String, Map<JsonArray, List<Row>>> responseRowByRelationshipnameAndInputFk = failedRowListByObjNameRelationshipNameAndInputFk
			.get(objectName);
	if (responseRowByRelationshipnameAndInputFk != null) {
	    Map<JsonArray, List<Row>> responseRowByInputFk = responseRowByRelationshipnameAndInputFk.get(relationshipName);
	    if (responseRowByInputFk != null) {
		rowList = responseRowByInputFk.get(fkValues);
	    }
	}
	return rowList;
    }

    /**
     * Get failedRow and remove instantly from memory
     * 
     * @param objectName
     * @param relationshipName
     * @param fkValues
     */
    public List<Row> getAndRemoveFailedRowListByFkValues(String objectName, String relationshipName, JsonArray fkValues) {
	LOGGER.D().debugLog(Logger.T, " Inside getAndRemoveFailedRowListByFkValues()");
	Map<String, Map<JsonArray, List<Row>>> responseRowByRelationshipnameAndInputFk = failedRowListByObjNameRelationshipNameAndInputFk
			.get(objectName);
	if (responseRowByRelationshipnameAndInputFk != null) {
	    Map<JsonArray, List<Row>> responseRowByInputFk = responseRowByRelationshipnameAndInputFk.get(relationshipName);
	    // The lookup is guarded, so a missing relationship returns null instead of throwing.
	    List<Row> failedRows = responseRowByInputFk != null ? responseRowByInputFk.get(fkValues) : null;
	    if (failedRows != null) {
		// Remove failed packet as we have already retrieved it
		responseRowByInputFk.remove(fkValues);
		return failedRows;
	    }
	}
	return null;
    }

    /**
     * Key: object name<br>
     * Key: relationship name.<br>
     * Key: parent FK<br>
     * 
     * @param objectName
     * @param relationshipName
     * @param fkValues
     * @param responseRow:
     *            Failed response
     */
    public void putFailedRowListByObjNameRelationshipNameInputFk(String objectName, String relationshipName, JsonArray fkValues, Row responseRow) {
	LOGGER.D().debugLog(Logger.T, " Inside putFailedRowListByObjNameRelationshipNameInputFk()");
	lastFailedRecord = responseRow;
	Map<String, Map<JsonArray, List<Row>>> responseRowByRelationshipnameAndInputFk = failedRowListByObjNameRelationshipNameAndInputFk
			.get(objectName);
	// Each of the three map levels is created on first use, and every branch ends with the row
	// appended to the list for these foreign-key values.
	if (responseRowByRelationshipnameAndInputFk == null) {
	    // Initial
	    responseRowByRelationshipnameAndInputFk = new HashMap<>();
	    Map<JsonArray, List<Row>> responseRowByInputFk = new HashMap<>();
	    List<Row> rowList = new ArrayList<>();
	    rowList.add(responseRow);
	    responseRowByInputFk.put(fkValues, rowList);
	    responseRowByRelationshipnameAndInputFk.put(relationshipName, responseRowByInputFk);
	    failedRowListByObjNameRelationshipNameAndInputFk.put(objectName, responseRowByRelationshipnameAndInputFk);
	} else {
	    Map<JsonArray, List<Row>> responseRowByInputFk = responseRowByRelationshipnameAndInputFk.get(relationshipName);
	    if (responseRowByInputFk == null) {
		// Initial
		responseRowByInputFk = new HashMap<>();
		List<Row> rowList = new ArrayList<>();
		rowList.add(responseRow);
		responseRowByInputFk.put(fkValues, rowList);
		responseRowByRelationshipnameAndInputFk.put(relationshipName, responseRowByInputFk);
	    } else {
		List<Row> rowList = responseRowByInputFk.get(fkValues);
		if (rowList == null) {
		    rowList = new ArrayList<>();
		    responseRowByInputFk.put(fkValues, rowList);
		}
		rowList.add(responseRow);
	    }
	}
    }

    /**
     * successCount goes up only here, so every successful record must pass through this method to
     * be counted in the metadata.
     */
    void updateResponseRecordsAndIncrementSuccessCount(JsonElement jsonElement, String objectName) {
	LOGGER.D().debugLog(Logger.T, " Inside updateResponseRecordsAndIncrementSuccessCount()");
	// filterJson removes request-routing fields from the object itself, so the caller's JsonObject
	// changes as well.
	jsonElement = filterJson(jsonElement);
	updateResponseRecords(jsonElement, objectName);
	successCount++;
	totalCount++;
    }

    void updateResponseRecords(JsonElement jsonElement, String objectName) {
	// The first record for an object name creates its ResponseRecord; later records are appended
	// to it.
	if (responseRecords.get(objectName) != null) {
	    responseRecords.get(objectName).addRecord(jsonElement);
	} else {
	    ResponseRecord responseRecord = new ResponseRecord();
	    responseRecord.setName(objectName);
	    responseRecord.addRecord(jsonElement);
	    responseRecords.put(objectName, responseRecord);
	}
    }

    void updateResponseRecordsAndIncrementFailureCount(JsonElement jsonElement, String objectName) {
	LOGGER.D().debugLog(Logger.T, " Inside updateResponseRecordsAndIncrementFailureCount()");
	jsonElement = filterJson(jsonElement);
	updateResponseRecords(jsonElement, objectName);
	failureCount++;
	totalCount++;
    }

    /**
     * Used for records that are counted without being classed as a success or a failure.
     */
    void incrementTotalRecordCount() {
	totalCount++;
    }

    private JsonElement filterJson(JsonElement jsonElement) {
	LOGGER.D().debugLog(Logger.T, " Inside addRequestParams()");
	// Elements that are not JSON objects, such as arrays or primitives, pass through unchanged.
	// For objects, the app, object and service ids, the API version header, the channel and the
	// operation id are removed.
	if (jsonElement.isJsonObject()) {
	    JsonObject asJsonObject = jsonElement.getAsJsonObject();
	    asJsonObject.remove("appID");
	    asJsonObject.remove("objectID");
	    asJsonObject.remove("serviceID");
	    asJsonObject.remove("X-Kony-API-Version");
	    asJsonObject.remove("channel");
	    asJsonObject.remove("operationId");
	    return asJsonObject;
	}
	return jsonElement;
    }

    boolean isAnyRecordFailed() {
	return (lastFailedRecord != null);
    }

    Row getLastFailedRecord() {
	return lastFailedRecord;
    }

    void setParentChildListByChildName(Map<String, List<ParentChildType>> parentChildListByChildName) {
	parentChildListByChildNameMap = parentChildListByChildName;
    }

    public List<ParentChildType> getParentChildListByChildName(String childName) {
	// Requires setParentChildListByChildName to have been called first, because the map field
	// starts as null. Returns null for a child name with no entry.
	return parentChildListByChildNameMap.get(childName);
    }

    public void setResponseStream(Object responseStream) {
	response = responseStream;
    }

    public Object getResponse() {
	return response;
    }

    private Row putAndRemoveAllRemaingRecordsIntoFailed() {
	LOGGER.D().debugLog(Logger.T, " Inside addRequestParams()");
	// Add the remaining failed rows to the response records
	Row lastRow = this.getLastFailedRecord();
	// Only rows parked by primary key become failure records here. Both lookup maps are cleared
	// together, and only when the primary-key map is not empty.
	if (!failedRowListByObjNameAndInPk.isEmpty()) {
	    Collection<Map<PrimaryKey, List<Row>>> values = failedRowListByObjNameAndInPk.values();
	    for (Map<PrimaryKey, List<Row>> map : values) {
		Collection<List<Row>> rowList = map.values();
		for (List<Row> list : rowList) {
		    for (Row row : list) {
			// Each leftover row becomes an error JSON counted as a failure under its own object
			// name, so failureCount grows before the status is chosen.
			JsonObject responseJson = RowUtil.getFailedErrorJson(this, row);
			updateResponseRecordsAndIncrementFailureCount(responseJson, row.getMetadata().getObjectName());
			lastRow = row;
		    }
		}
	    }

	    failedRowListByObjNameAndInPk.clear();
	    failedRowListByObjNameRelationshipNameAndInputFk.clear();
	}
	// Returns the last row processed, or the stored last failed record when no rows were left;
	// getResponseInJson ignores this result.
	return lastRow;
    }

    JsonObject getResponseInJson() {
	LOGGER.D().debugLog(Logger.T, " Inside addRequestParams()");
	// Must run before the counters are read; otherwise parked failures would be missing from the
	// status and the counts.
	this.putAndRemoveAllRemaingRecordsIntoFailed();
	Gson gson = new Gson();
	ResponseStatusEnum responseStatusEnum = null;
	// With no failures the status is success, even when no records were reported at all. For
	// example, 0 successes with 2 failures gives complete failure, and 3 successes with 1 failure
	// gives partial success.
	if (failureCount == 0) {
	    responseStatusEnum = ResponseStatusEnum.SUCCESS;
	} else if (successCount == 0) {
	    responseStatusEnum = ResponseStatusEnum.BULK_RECORD_COMPLETE_FAILURE;
	} else if (failureCount > 0 && successCount > 0) {
	    responseStatusEnum = ResponseStatusEnum.PARTIAL_SUCCESS;
	}

	// Gson serializes each ResponseRecord by reflection into one array element, in insertion
	// order.
	JsonArray responseRecordsJson = gson.toJsonTree(responseRecords.values(), List.class).getAsJsonArray();

	JsonObject responseJson = prepareFinalResponse(responseRecordsJson);
	ObjectServiceUtil.addHttpStatusCodeAndOpstatusAsPerResponseStatus(responseStatusEnum, responseJson);
	JsonObject jsonObject = new JsonObject();
	jsonObject.addProperty("recordCount", totalCount);
	jsonObject.addProperty("successCount", successCount);
	jsonObject.addProperty("failureCount", failureCount);
	// Example: 3 successes, 1 failure and 1 record counted only through incrementTotalRecordCount
	// give recordCount 5, successCount 3 and failureCount 1.
	responseJson.add("_metadata", jsonObject);
	return responseJson;
    }

    private JsonObject prepareFinalResponse(JsonArray responseJsonArray) {
	JsonObject jsonWithObjects = new JsonObject();
	jsonWithObjects.add("objects", responseJsonArray);
	return jsonWithObjects;
    }

    void setLastFailedRecord(Row lastFailedRecord) {
	this.lastFailedRecord = lastFailedRecord;
    }

    /**
     * Returns the live map, so changes made by callers affect the final response.
     */
    public Map<String, ResponseRecord> getResponseRecords() {
	return responseRecords;
    }

    public int getSuccessCount() {
	return successCount;
    }
}
