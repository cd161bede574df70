package com.solvavo.middleware.request.builder;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.appservices.common.dataaccess.exception.DataAccessException;
import com.solvavo.middleware.common.ActionType;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.solvavo.middleware.objservices.runtime.metadata.ParentChildType;
import com.solvavo.middleware.objservices.runtime.request.PrimaryKey;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.vo.Operationmapping;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Class RowUtil.
 */
public final class RowUtil {

    private static final Logger LOGGER = LogManager.getLogger(RowUtil.class);

    /**
     * Instantiates a new row util.
     */
    private RowUtil() {
    }

    /**
     * Fetch and update request primary key value by comparing response row.
     *
     * @param inputJson the input json object
     * @param inputPayloadMetadata the input payload metadata object
     * @param objectMetadata the object metadata object
     * @param requestPrimeryKey the request primery key object
     */
    public static void fetchAndUpdateInputPrimarykey(JsonObject inputJson, InputPayloadMetadata inputPayloadMetadata, ObjectMetadata objectMetadata, PrimaryKey requestPrimeryKey) {
        // Nothing happens for an empty request key. The response row is looked up by the request
        // key, so each key field is copied from the matching response row only when that row
        // exists and holds a non-null value for the field. The request key is never changed, so
        // the lookup gives the same row on every pass.
        LOGGER.debug(" Inside fetchAndUpdateInputPrimarykey()");
        if (!requestPrimeryKey.isEmpty()) {
            List<String> primaryKeys = objectMetadata.getPrimaryKeys();
            for (String primaryKey : primaryKeys) {
                Row responseRow = inputPayloadMetadata.getResponseRowByObjNameInputPk(objectMetadata.getName(), requestPrimeryKey);
                if (responseRow != null) {
                    PrimaryKey responsePrimeryKey = PrimaryKey.extractPK(objectMetadata.getPrimaryKeys(), responseRow.getJsonElement().getAsJsonObject());
                    HashMap<String, JsonElement> responsePk = responsePrimeryKey.getPkValues();
                    if (responsePk.get(primaryKey) != null) {
                        inputJson.add(primaryKey, responsePk.get(primaryKey));
                    }
                }
            }
        }
    }


    /**
     * Fetch and update input foreign key value by comparing response row.
     *
     * @param inputJson the input json object
     * @param inputPayloadMetadata the input payload metadata object
     * @param objectMetadata the object metadata object
     */
    public static void fetchAndUpdateInputForeignkey(JsonObject inputJson, InputPayloadMetadata inputPayloadMetadata, ObjectMetadata objectMetadata) {
        // For each relationship where this object is the child, the row's foreign key values are
        // replaced with the parent's values taken from the parent's stored response row. A
        // relationship that has none of its child fields in the input is skipped.
        LOGGER.debug(" Inside fetchAndUpdateInputForeignkey()");
        String objectName = objectMetadata.getName();
        JsonObject requestInput = inputJson;
        List<ParentChildType> parentChildTypeList = inputPayloadMetadata.getParentChildListByChildObjectname(objectName);
        if (parentChildTypeList != null && !parentChildTypeList.isEmpty()) {
            for (ParentChildType parentChildType : parentChildTypeList) {
                List<String> childFieldTypes = parentChildType.getChildFieldTypes();
                JsonArray inputFkValues = new JsonArray();
                for (String childField : childFieldTypes) {
                    if (requestInput.has(childField)) {
                        inputFkValues.add(requestInput.get(childField));
                    }
                }
                // The lookup key holds only the child fields present in the input, in list order.
                // It must match the fk array the parent stored through
                // setResponseRowWithForeignKey, or no row is found.
                if (inputFkValues.size() > 0) {
                    Row responseRow = inputPayloadMetadata.getResponseRowByObjNameRelationshipNameInputFk(parentChildType.getParentObjectName(), parentChildType.getRelationshipName(), inputFkValues);
                    if (responseRow != null) {
                        JsonObject responseJson = responseRow.getJsonElement().getAsJsonObject();
                        List<String> parentFieldTypes = parentChildType.getParentFieldTypes();
                        // Child and parent field lists are paired by index. A child list shorter
                        // than the parent list throws IndexOutOfBoundsException. A parent field
                        // missing from the response adds JSON null under the child field.
                        for (int i = 0; i < parentFieldTypes.size(); i++) {
                            requestInput.add(childFieldTypes.get(i), responseJson.get(parentFieldTypes.get(i)));
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates the response row.
     *
     * @param inputRow the input row
     * @param responseJsonObject the response json object
     * @return the row object
     * @throws DataAccessException the data access exception object
     */
    public static Row createResponseRow(Row inputRow, JsonObject responseJsonObject) throws DataAccessException {
        // The response json is narrowed to this object's part first, so the key and the _metadata
        // read below come from that part and not from the whole payload.
        LOGGER.debug(" Inside createResponseRow()");
        RowMetadata inputMetadata = inputRow.getMetadata();
        JsonObject currentObjectJson = prepareResponseJson(inputRow, responseJsonObject, inputMetadata);
        RowMetadata responseMetadata = responseMetadata(inputMetadata, currentObjectJson);
        // Opstatus is read from the outer response object, not from the narrowed object json.
        if (responseJsonObject.has("opstatus")) {
            responseMetadata.setOpstatus(responseJsonObject.get("opstatus").getAsLong());
        }
        Row responseRow = new Row(currentObjectJson);
        responseRow.setMetadata(responseMetadata);
        return responseRow;
    }

    /**
     * Metadata to response row.
     *
     * @param inputMetadata the input metadata object
     * @param currentObjectJson the current object json object
     * @return the row metadata object
     */
    public static RowMetadata responseMetadata(RowMetadata inputMetadata, JsonObject currentObjectJson) {
        // Key and identity fields are copied from the input. A key taken from the response
        // replaces the input key only when it is non-empty, so a response without key fields keeps
        // the request key.
        AppVersion appVersion = inputMetadata.getAppVersion();
        RowMetadata responseMetadata = new RowMetadata(inputMetadata.getObjectMetadata(), inputMetadata.getObjectName());
        responseMetadata.setAppVersion(appVersion);
        responseMetadata.setOperationId(inputMetadata.getOperationId());
        responseMetadata.setRowId(inputMetadata.getRowId());
        responseMetadata.setPrimaryKey(inputMetadata.getPrimaryKey());
        PrimaryKey primaryKey = PrimaryKey.extractPKHierarchy(responseMetadata.getObjectMetadata(), currentObjectJson);
        if (primaryKey != null && !primaryKey.isEmpty()) {
            responseMetadata.setPrimaryKey(primaryKey);
        }
        // Action and checksum are moved from the row json into the metadata, and _metadata is then
        // removed so it does not stay in the row data. Here "action" is required, and getAsString
        // fails when it is missing; "checksum" may be absent.
        if (currentObjectJson.has("_metadata")) {
            JsonObject metadata = currentObjectJson.get("_metadata").getAsJsonObject();
            responseMetadata.setAction(metadata.get("action").getAsString());
            if (metadata.has("checksum")) {
                responseMetadata.setCheckSum(metadata.get("checksum").getAsString());
            }
            currentObjectJson.remove("_metadata");
        }
        return responseMetadata;
    }

    /**
     * Prepare response json.
     *
     * @param inputRow the input row
     * @param responseJsonObject the response json object
     * @param inputMetadata the input metadata object
     * @return the json object object
     * @throws DataAccessException the data access exception object
     */
    public static JsonObject prepareResponseJson(Row inputRow, JsonObject responseJsonObject, RowMetadata inputMetadata) throws DataAccessException {
        // When the response holds a member named after the object, that member is used. From an
        // array only the first element is kept, and an empty array gives an empty object. Any
        // other member type, or no such member, leaves the whole response unchanged.
        LOGGER.debug(" Inside prepareResponseJson()");
        JsonObject currentResponseJson = responseJsonObject;
        String objectName = inputMetadata.getObjectName();
        if (responseJsonObject.has(objectName)) {
            if (responseJsonObject.get(objectName).isJsonArray()) {
                JsonArray asJsonArray = responseJsonObject.get(objectName).getAsJsonArray();
                if (asJsonArray.size() > 0) {
                    currentResponseJson = asJsonArray.get(0).getAsJsonObject();
                } else {
                    currentResponseJson = new JsonObject();
                }
            } else if (responseJsonObject.get(objectName).isJsonObject()) {
                currentResponseJson = responseJsonObject.get(objectName).getAsJsonObject();
            }
        }
        return currentResponseJson;
    }

    /**
     * Update the Checksum on the row.
     *
     * @param inputPayloadMetadata the input payload metadata object
     * @param inputRow the input row object
     * @param objectMetadata the object metadata object
     * @param requestPrimeryKey the request primery key object
     */
    public static void updateChecksum(InputPayloadMetadata inputPayloadMetadata, Row inputRow, ObjectMetadata objectMetadata, PrimaryKey requestPrimeryKey) {
        LOGGER.debug(" Inside updateChecksum()");
        // The checksum is copied from the response row stored under the request key. When that
        // row, its metadata or its checksum is missing, the input row keeps its own checksum.
        Row responseRow = inputPayloadMetadata.getResponseRowByObjNameInputPk(objectMetadata.getName(), requestPrimeryKey);
        if (responseRow != null) {
            if (responseRow.getMetadata() != null) {
                String responseChecksum = responseRow.getMetadata().getCheckSum();
                if (responseChecksum != null) {
                    inputRow.getMetadata().setCheckSum(responseChecksum);
                }
            }
        }
    }

    /**
     * Sets the response row with foreign key.
     *
     * @param objectName the object name, used as first key in map.
     * @param objectMetadata the object metadata object
     * @param inputJson the input json object
     * @param responseRow the response row object used as a value in map.
     * @param inputPayloadMetadata the input payload metadata object used to access the map.
     */
    public static void setResponseRowWithForeignKey(String objectName, ObjectMetadata objectMetadata, JsonObject inputJson, Row responseRow, InputPayloadMetadata inputPayloadMetadata) {
        // One entry is stored per relationship where this object is the parent. The key is the
        // parent field values that are present in the input, in list order. An entry with an empty
        // fk array is stored as well.
        LOGGER.debug(" Inside setResponseRowWithForeignKey()");
        List<ParentChildType> parentChildList = objectMetadata.getParentChildList();
        for (ParentChildType parentChildType : parentChildList) {
            String relationshipName = parentChildType.getRelationshipName();
            JsonArray fkValues = new JsonArray();
            List<String> parentFieldTypes = parentChildType.getParentFieldTypes();
            for (String parentField : parentFieldTypes) {
                if (inputJson.has(parentField)) {
                    fkValues.add(inputJson.get(parentField));
                }
            }
            inputPayloadMetadata.putResponseRowByObjNameRelationshipNameInputFk(objectName, relationshipName, fkValues, responseRow);
        }
    }

    /**
     * Sets the response row with primery key.
     *
     * @param objectName the object name
     * @param requestPrimeryKey the request primery key object
     * @param responseRow the response row object
     * @param inputPayloadMetadata the input payload metadata object
     */
    public static void setResponseRowWithPrimeryKey(String objectName, PrimaryKey requestPrimeryKey, Row responseRow, InputPayloadMetadata inputPayloadMetadata) {
        inputPayloadMetadata.putResponseRowWithObjNameInputPk(objectName, requestPrimeryKey, responseRow);
    }

    /**
     * Retrieves error message from the row.
     *
     * @param objectServiceResponseData response data holder object.
     * @param responseRow row object for which error is to be retrieved.
     * @return the failed error message.
     */
    public static JsonObject getFailedErrorJson(ObjectServiceResponseData objectServiceResponseData, Row responseRow) {
        LOGGER.debug(" Inside getFailedErrorJson()");
        // The row's metadata is written into the row json as _metadata, and the same object is
        // returned, not a copy.
        JsonObject responseJson = responseRow.getJsonElement().getAsJsonObject();
        if (responseJson != null) {
            responseJson.add("_metadata", responseRow.getMetadata().getAsJsonObject());
        }
        return responseJson;
    }

    /**
     * Retrieves error message from the row.
     *
     * @param objectServiceResponseData response data holder object.
     * @param responseRow row object for which error is to be retrieved.
     * @param errMsg error message to be set.
     * @param opstatus opstatus to be set.
     * @return the failed error message.
     */
    public static JsonObject getFailedErrorJson(ObjectServiceResponseData objectServiceResponseData, Row responseRow, String errMsg, long opstatus) {
        LOGGER.debug(" Inside getFailedErrorJson()");
        // The metadata is changed in place, so the row keeps this error message and opstatus after
        // the call.
        RowMetadata rowMetadata = responseRow.getMetadata();
        rowMetadata.setErrMsg(errMsg);
        rowMetadata.setOpstatus(opstatus);
        responseRow.setValue("_metadata", rowMetadata.getAsJsonObject());
        return responseRow.getJsonElement().getAsJsonObject();
    }

    /**
     * Retrieves success message from the row.
     * 
     * @param objectServiceResponseData response data holder object.
     * @param requestRow request row object.
     * @param responseRow row object for which success message is to be
     *            retrieved.
     * @return the success message json.
     */
    public static JsonObject prepareSuccessResponseJson(ObjectServiceResponseData objectServiceResponseData, Row requestRow, Row responseRow) {
        LOGGER.debug(" Inside prepareSuccessResponseJson()");
        JsonObject metadataJsonElement = null;
        if (responseRow.getMetadata() != null) {
            metadataJsonElement = responseRow.getMetadata().getAsJsonObject();
        }
        // An empty metadata object is used when the response row has none, so _metadata is always
        // set on the result.
        JsonObject metadataJson = metadataJsonElement != null ? metadataJsonElement : new JsonObject();
        RowMetadata requestRowMetadata = requestRow.getMetadata();
        List<ParentChildType> pcTypeList = requestRowMetadata.getObjectMetadata().getParentChildList();
        String objectName = requestRowMetadata.getObjectName();
        // The failed rows are taken out under the request key, so each is reported only once. Each
        // one counts toward the total record count, and the error is keyed by its rowId. Two
        // failed rows with the same rowId leave only the last message.
        List<Row> failedRowList = objectServiceResponseData.getAndRemoveFailedRowList(objectName, requestRowMetadata.getPrimaryKey());
        if (failedRowList != null && !failedRowList.isEmpty()) {
            JsonObject intermError = new JsonObject();
            for (Row row : failedRowList) {
                Object order = row.getMetadata().getRowId();
                objectServiceResponseData.incrementTotalRecordCount();
                intermError.addProperty(String.valueOf(order), row.getMetadata().getErrMsg());
            }
            // The failed rows filed under this row's foreign key values are also dropped, so they
            // are not reported again.
            removeFkMap(objectServiceResponseData, requestRowMetadata, pcTypeList, objectName);
            metadataJson.add("intermediateErrors", intermError);
        }
        responseRow.setValue("_metadata", metadataJson);
        return responseRow.getJsonElement().getAsJsonObject();
    }

    /**
     * Removes the failed rows registered under the request row's foreign key values.
     *
     * @param objectServiceResponseData response data holder object.
     * @param requestRowMetadata request row metadata supplying the foreign key values.
     * @param pcTypeList parent child type list.
     * @param objectName name of the object used as key in map.
     */
    private static void removeFkMap(ObjectServiceResponseData objectServiceResponseData, RowMetadata requestRowMetadata, List<ParentChildType> pcTypeList, String objectName) {
        LOGGER.debug(" Inside removeFkMap()");
        for (ParentChildType pcType : pcTypeList) {
            objectServiceResponseData.getAndRemoveFailedRowListByFkValues(objectName, pcType.getRelationshipName(), requestRowMetadata.getFkValues(pcType.getRelationshipName()));
        }
    }

    /**
     * Convert the xsd:date, xsd:time and xsd:dateTime into Date Object. Time is
     * used as a Date
     *
     * @param jsonEle key value pair in the JsonObject
     * @return Object
     */
    public static Object convertISOToDate(JsonElement jsonEle) {
        // A null element gives null. A string that is not valid xsd date/time is logged at debug
        // level and returned as the raw string, so the caller can get either a Date or a String.
        try {
            if (jsonEle == null) {
                return jsonEle;
            }
            Calendar cal = DatatypeConverter.parseDateTime(jsonEle.getAsString());
            Date date = cal.getTime();
            return date;
        } catch (IllegalArgumentException ex) {
            LOGGER.debug("Unable to convert ISO date format to Date object.", ex);
            return jsonEle.getAsString();
        }
    }

    /**
     * Field metadata takes precedence over child object metadata when a key names both. A null
     * objectMetadata or an unknown key gives null.
     */
    public static Object getRowElementMetadata(ObjectMetadata objectMetadata, String key) {
        if (objectMetadata != null) {
            if (objectMetadata.getFieldMetadataMap().containsKey(key)) {
                return objectMetadata.getFieldMetadataMap().get(key);
            } else if (objectMetadata.getChildObjectMetadata().containsKey(key)) {
                return objectMetadata.getChildObjectMetadata().get(key);
            }
        }
        return null;

    }

    /**
     * When the server value differs from the client key value, ignoring case, the client value is
     * added under "_" plus the key name. For example, client id "a1" and server id "A7" add
     * "_id":"a1". Null client values and keys missing from the response are skipped.
     */
    public static void putReconciledColumn(JsonObject responseJson, PrimaryKey requestPrimaryKey) {
        for (Map.Entry<String, JsonElement> entry : requestPrimaryKey.getPkValues().entrySet()) {
            JsonElement clientValue = entry.getValue();
            if (clientValue != null && !clientValue.isJsonNull() && responseJson.get(entry.getKey()) != null) {
                if (!clientValue.getAsString().equalsIgnoreCase(responseJson.get(entry.getKey()).getAsString())) {
                    responseJson.add("_" + entry.getKey(), entry.getValue());
                }
            }

        }

    }

    /**
     * When a row is already stored under the request key, only its checksum is refreshed and the
     * same row is stored again. Otherwise the given response row is stored.
     */
    public static void updateChecksumInResponseRowWithPrimeryKey(String objectName, PrimaryKey requestPrimeryKey, Row responseRow, InputPayloadMetadata inputPayloadMetadata) {
        Row responseRowByPk = inputPayloadMetadata.getResponseRowByObjNameInputPk(objectName, requestPrimeryKey);
        if (responseRowByPk != null) {
            if (responseRowByPk.getMetadata() != null) {
                responseRowByPk.getMetadata().setCheckSum(responseRow.getMetadata().getCheckSum());
            }
        } else {
            responseRowByPk = responseRow;
        }
        inputPayloadMetadata.putResponseRowWithObjNameInputPk(objectName, requestPrimeryKey, responseRowByPk);
    }

    public static void copyMetaDataFromInputIfNotPresentInResponse(Row requestRow, JsonObject responseJsonObject) {
        RowMetadata inputMetadata = requestRow.getMetadata();
        // A response without _metadata gets one marked as a partial update, carrying the request
        // rowId. Existing _metadata is left as is.
        if (!responseJsonObject.has("_metadata")) {
            JsonObject metadata = new JsonObject();
            metadata.addProperty("action", ActionType.partialupdate.name());
            metadata.add("rowId", inputMetadata.getRowId());
            responseJsonObject.add("_metadata", metadata);
        }

    }

    public static String getChecksumFromRow(Row inputRow) {
        return inputRow.getMetadata().getCheckSum();
    }

    public static void setServiceId(RequestContext context, String objectName, String operationId, RowMetadata metadata, Row row) throws AppRegistryException {

        // A missing or blank service id throws AppRegistryException with the operation, object and
        // rowId. The row is left unchanged in that case.
        Operationmapping operationmapping = context.getAppMetadata().getOperatonMapingByObjectId(objectName).get(operationId);

        if (operationmapping == null || StringUtils.isBlank(operationmapping.getServiceid())) {
            throw new AppRegistryException(Opstatus.OBJECT_SERVICES_NOT_CONFIGURED, new Object[] { operationId, objectName, metadata.getRowId() });
        }
        row.setValue("serviceID", operationmapping.getServiceid());

    }
    
    /**
     * The match is exact and case-sensitive against enum names. An unknown id gives null.
     */
    public static OperationStrategy getOperationStratergyByOperationId(String operationId) {
        OperationEnum[] values = OperationEnum.values();
        for (OperationEnum operationEnum : values) {
            if (operationEnum.name().equals(operationId)) {
                return operationEnum.getStrategy();
            }
        }
        return null;
    }

}
