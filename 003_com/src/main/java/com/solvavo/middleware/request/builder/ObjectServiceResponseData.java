/*
 * Collects the outcome of a bulk object service request and turns it into the final JSON response.
 * Success and failure records are grouped per object name in insertion order and counted. Rows
 * whose processing failed are parked in two lookup tables, one keyed by object name and input
 * primary key and one by object name, relationship name and input foreign key values, so later
 * steps can fetch or remove them. getResponseInJson empties the primary key table as it runs,
 * moving those rows into failure records, then picks the overall status from the counts and adds a
 * "_metadata" block with the totals.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ObjectServiceResponseData {

    private static final Logger LOGGER = LogManager.getLogger(ObjectServiceResponseData.class);
    /**
     * Keyed by object name; the LinkedHashMap keeps objects in the order they first produced a
     * record, which is the order they appear under "objects".
     */
    private final Map<String, ResponseRecord> responseRecords =
            new LinkedHashMap<String, ResponseRecord>();
    /**
     * Maps object name to input primary key to the failed rows for that key. It is insertion
     * ordered, so the final flush follows the order in which rows were parked.
     */
    private final Map<String, Map<PrimaryKey, List<Row>>> failedRowListByObjNameAndInPk =
            new LinkedHashMap<String, Map<PrimaryKey, List<Row>>>();
    /**
     * Maps object name to relationship name to foreign key values. JsonArray keys match by content
     * through Gson's equals and hashCode, so arrays with the same elements find the same entry.
     */
    private final Map<String, Map<String, Map<JsonArray, List<Row>>>> failedRowListByObjNameRelationshipNameAndInputFk =
            new HashMap<String, Map<String, Map<JsonArray, List<Row>>>>();
    /**
     * Set by each put of a failed row and by setLastFailedRecord; isAnyRecordFailed checks only
     * this field, not the counters.
     */
    private Row lastFailedRecord;
    private Map<String, List<ParentChildType>> parentChildListByChildNameMap;
    /**
     * totalCount can exceed successCount plus failureCount, because incrementTotalRecordCount
     * raises it alone.
     */
    private int failureCount;
    private int totalCount;
    private int successCount;
    private Object response;

    public List<Row> getFailedRowListByObjNameInputPk(String objectName,
            PrimaryKey requestPrimeryKey) {
        LOGGER.debug(" Inside getFailedRowListByObjNameInputPk()");
        Map<PrimaryKey, List<Row>> responsePkByInputPk = failedRowListByObjNameAndInPk.get(
                objectName);
        // Read-only lookup that returns null both when the object has no parked rows and when the
        // key has none.
        return responsePkByInputPk != null ? responsePkByInputPk.get(requestPrimeryKey) : null;
    }

    public List<Row> getAndRemoveFailedRowList(String objectName, PrimaryKey requestPrimeryKey) {
        LOGGER.debug(" Inside getAndRemoveFailedRowList()");
        Map<PrimaryKey, List<Row>> responsePkByInputPk = failedRowListByObjNameAndInPk.get(
                objectName);
        if (responsePkByInputPk != null) {
            List<Row> list = responsePkByInputPk.get(requestPrimeryKey);
            // Removal leaves the per-object map in place even when it becomes empty, so the object
            // name stays a key.
            responsePkByInputPk.remove(requestPrimeryKey);
            return list;
        } else {
            return null;
        }
    }

    /**
     * Also records the row as the last failure. Rows for the same object and key pile up in
     * arrival order; for example, two puts for object "Order" and key K leave a list of two rows
     * under "Order" then K.
     */
    public void putFailedRowListWithObjNameInputPk(String objectName, PrimaryKey requestPrimeryKey,
            Row responseRow) {
        LOGGER.debug(" Inside putFailedRowListWithObjNameInputPk()");
        lastFailedRecord = responseRow;
        Map<PrimaryKey, List<Row>> responseRowByRequestPk = failedRowListByObjNameAndInPk.get(
                objectName);
        List<Row> rowList = null;
        // On the first failure for this object, the object's map and the key's list are created
        // together. Otherwise the existing map is reused and a list is added only if this key has
        // none yet.
        if (responseRowByRequestPk == null) {
            responseRowByRequestPk = new LinkedHashMap<PrimaryKey, List<Row>>();
            rowList = new ArrayList<Row>();
            responseRowByRequestPk.put(requestPrimeryKey, rowList);
            failedRowListByObjNameAndInPk.put(objectName, responseRowByRequestPk);
        } else {
            rowList = responseRowByRequestPk.get(requestPrimeryKey);
            if (rowList == null) {
                rowList = new ArrayList<Row>();
                responseRowByRequestPk.put(requestPrimeryKey, rowList);
            }
        }
        rowList.add(responseRow);

    }

    public List<Row> getFailedRowListByObjNameRelationshipNameInputFk(String objectName,
            String relationshipName, JsonArray fkValues) {
        LOGGER.debug(" Inside getFailedRowListByObjNameRelationshipNameInputFk()");
        Map<String, Map<JsonArray, List<Row>>> responseRowByRelationshipnameAndInputFk =
                failedRowListByObjNameRelationshipNameAndInputFk.get(objectName);
        if (responseRowByRelationshipnameAndInputFk != null) {
            Map<JsonArray, List<Row>> responseRowByInputFk = responseRowByRelationshipnameAndInputFk.get(
                    relationshipName);
            // Returns null at any missing level, whether object, relationship or foreign key
            // values.
            return responseRowByInputFk != null ? responseRowByInputFk.get(fkValues) : null;
        }
        return null;
    }

    public List<Row> getAndRemoveFailedRowListByFkValues(String objectName,
            String relationshipName, JsonArray fkValues) {
        LOGGER.debug(" Inside getAndRemoveFailedRowListByFkValues()");
        Map<String, Map<JsonArray, List<Row>>> responseRowByRelationshipnameAndInputFk =
                failedRowListByObjNameRelationshipNameAndInputFk.get(objectName);
        List<Row> failedRows = null;
        if (responseRowByRelationshipnameAndInputFk != null) {
            Map<JsonArray, List<Row>> responseRowByInputFk =
                    responseRowByRelationshipnameAndInputFk.get(relationshipName);
            if (responseRowByInputFk == null) {
                return null;
            }
            // When rows are found, only the foreign key entry is removed; the relationship and
            // object maps stay even if they become empty.
            failedRows = responseRowByInputFk.get(fkValues);
            if (failedRows != null) {
                responseRowByInputFk.remove(fkValues);
                return failedRows;
            }
        }
        return failedRows;
    }

    /**
     * Same nesting as the primary key variant but three levels deep, with each level created on
     * first use. Every branch adds the new row to its list, and the row also becomes the last
     * failed record.
     */
    public void putFailedRowListByObjNameRelationshipNameInputFk(String objectName,
            String relationshipName, JsonArray fkValues, Row responseRow) {
        LOGGER.debug(" Inside putFailedRowListByObjNameRelationshipNameInputFk()");
        lastFailedRecord = responseRow;
        Map<String, Map<JsonArray, List<Row>>> responseRowByRelationshipnameAndInputFk =
                failedRowListByObjNameRelationshipNameAndInputFk.get(objectName);
        List<Row> rowList;
        if (responseRowByRelationshipnameAndInputFk == null) {
            responseRowByRelationshipnameAndInputFk =
                    new HashMap<String, Map<JsonArray, List<Row>>>();
            Map<JsonArray, List<Row>> responseRowByInputFk = new HashMap<JsonArray, List<Row>>();
            rowList = new ArrayList<Row>();
            rowList.add(responseRow);
            responseRowByInputFk.put(fkValues, rowList);
            responseRowByRelationshipnameAndInputFk.put(relationshipName, responseRowByInputFk);
            failedRowListByObjNameRelationshipNameAndInputFk.put(objectName,
                    responseRowByRelationshipnameAndInputFk);
        } else {
            Map<JsonArray, List<Row>> responseRowByInputFk = responseRowByRelationshipnameAndInputFk.get(
                    relationshipName);
            if (responseRowByInputFk == null) {
                responseRowByInputFk = new HashMap<JsonArray, List<Row>>();
                rowList = new ArrayList<Row>();
                rowList.add(responseRow);
                responseRowByInputFk.put(fkValues, rowList);
                responseRowByRelationshipnameAndInputFk.put(relationshipName, responseRowByInputFk);

            } else {
                rowList = responseRowByInputFk.get(fkValues);
                if (rowList == null) {
                    rowList = new ArrayList<Row>();
                    responseRowByInputFk.put(fkValues, rowList);
                }
                rowList.add(responseRow);
            }

        }

    }

    void updateResponseRecordsAndIncrementSuccessCount(JsonElement jsonElement, String objectName) {
        LOGGER.debug(" Inside updateResponseRecordsAndIncrementSuccessCount()");
        // filterJson edits a JsonObject in place, so the caller's element loses those keys too.
        jsonElement = filterJson(jsonElement);
        updateResponseRecords(jsonElement, objectName);
        successCount++;
        totalCount++;
    }


    /**
     * Groups records by object name: the first record for a name creates its ResponseRecord, and
     * later ones append to it. No counter changes here.
     */
    void updateResponseRecords(JsonElement jsonElement, String objectName) {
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
        LOGGER.debug(" Inside updateResponseRecordsAndIncrementFailureCount()");
        jsonElement = filterJson(jsonElement);
        updateResponseRecords(jsonElement, objectName);
        failureCount++;
        totalCount++;
    }

    void incrementTotalRecordCount() {
        totalCount++;
    }

    /**
     * Strips request fields such as appID, objectID and serviceID from object records, so they are
     * not echoed in the response. Arrays and primitives pass through untouched.
     */
    private JsonElement filterJson(JsonElement jsonElement) {
        LOGGER.debug(" Inside addRequestParams()");
        if (jsonElement.isJsonObject()) {
            JsonObject asJsonObject = jsonElement.getAsJsonObject();
            asJsonObject.remove("appID");
            asJsonObject.remove("objectID");
            asJsonObject.remove("serviceID");
            asJsonObject.remove("X-Kony-API-Version");
            asJsonObject.remove("channel");
            asJsonObject.remove("operationId");
            return asJsonObject;

        } else {
            return jsonElement;
        }
    }

    boolean isAnyRecordFailed() {
        return lastFailedRecord != null;
    }

    Row getLastFailedRecord() {
        return lastFailedRecord;
    }

    void setParentChildListByChildName(Map<String, List<ParentChildType>> parentChildListByChildName) {
        this.parentChildListByChildNameMap = parentChildListByChildName;
    }

    public List<ParentChildType> getParentChildListByChildName(String childName) {
        // Precondition: setParentChildListByChildName must have been called first, since the map
        // field starts as null.
        return parentChildListByChildNameMap.get(childName);
    }

    public void setResponseStream(Object responseStream) {
        this.response = responseStream;
    }

    public Object getResponse() {
        return response;
    }

    /**
     * Turns every row still parked by primary key into a failure record through RowUtil, counting
     * each one. It returns the last row handled, or the current last failed record if none was
     * handled. Both tables are cleared only when the primary key table had entries.
     */
    private Row putAndRemoveAllRemaingRecordsIntoFailed() {
        LOGGER.debug(" Inside addRequestParams()");
        Row lastRow = getLastFailedRecord();
        if (!failedRowListByObjNameAndInPk.isEmpty()) {
            Collection<Map<PrimaryKey, List<Row>>> values = failedRowListByObjNameAndInPk.values();
            for (Map<PrimaryKey, List<Row>> map : values) {
                Collection<List<Row>> rowList = map.values();
                for (List<Row> list : rowList) {
                    for (Row row : list) {
                        JsonObject responseJson = RowUtil.getFailedErrorJson(this, row);
                        // Each flushed row raises failureCount and totalCount, which feed the
                        // status choice in getResponseInJson.
                        updateResponseRecordsAndIncrementFailureCount(responseJson,
                                row.getMetadata().getObjectName());
                        lastRow = row;
                    }
                }
            }
            failedRowListByObjNameAndInPk.clear();
            failedRowListByObjNameRelationshipNameAndInputFk.clear();
        }
        return lastRow;
    }

    JsonObject getResponseInJson()  {
        LOGGER.debug(" Inside addRequestParams()");
        // Runs before the counts are read, so leftover failed rows count toward failureCount.
        putAndRemoveAllRemaingRecordsIntoFailed();
        JsonArray responseRecordsJson = null;
        Gson gson = new Gson();
        ResponseStatusEnum responseStatusEnum = null;

        // The three branches cover every case, since the counts never go negative. No failures
        // gives SUCCESS, even with zero records; failures with no successes give complete failure;
        // both nonzero give partial. For example, 3 successes and 1 failure give PARTIAL_SUCCESS.
        if (failureCount == 0){
            responseStatusEnum = ResponseStatusEnum.SUCCESS;
        }else if (successCount == 0){
            responseStatusEnum = ResponseStatusEnum.BULK_RECORD_COMPLETE_FAILURE;
        }else if (failureCount > 0 && successCount > 0){
            responseStatusEnum = ResponseStatusEnum.PARTIAL_SUCCESS;
        }

        responseRecordsJson = gson.toJsonTree(responseRecords.values(), List.class).getAsJsonArray();
        JsonObject responseJson = prepareFinalResponse(responseRecordsJson);
        ObjectServiceUtil.addHttpStatusCodeAndOpstatusAsPerResponseStatus(responseStatusEnum, responseJson);
        JsonObject jsonObject = new JsonObject();
        // recordCount is totalCount, so 3 successes, 1 failure and one extra
        // incrementTotalRecordCount call report 5, 3 and 1.
        jsonObject.addProperty("recordCount", totalCount);
        jsonObject.addProperty("successCount", successCount);
        jsonObject.addProperty("failureCount", failureCount);
        responseJson.add("_metadata", jsonObject);

        return responseJson;
    }

    private JsonObject prepareFinalResponse(JsonArray responseJsonArray) {
        JsonObject jsonWithObjects = new JsonObject();
        // The per-object records sit under "objects"; the caller then adds the status fields and
        // "_metadata" alongside them.
        jsonWithObjects.add("objects", responseJsonArray);
        return jsonWithObjects;
    }

    void setLastFailedRecord(Row lastFailedRecord) {
        this.lastFailedRecord = lastFailedRecord;
    }

    public Map<String, ResponseRecord> getResponseRecords() {
        return responseRecords;
    }

    public int getSuccessCount() {
        return successCount;
    }
}
