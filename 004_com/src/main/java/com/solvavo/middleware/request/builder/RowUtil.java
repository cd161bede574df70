/*
 * Static helpers that carry rows of an object-service upload from request to response and link
 * later rows to server-assigned keys. A response row is built from the raw backend reply by
 * unwrapping an object-named member and lifting its _metadata block into a RowMetadata. It is then
 * indexed in InputPayloadMetadata by object name plus request primary key, and by relationship
 * name plus foreign-key values. Later rows read those indexes to rewrite their own primary keys,
 * foreign keys and checksums; a lookup finds nothing until the matching put has run. Failure and
 * success helpers fold error messages, opstatus and child-row intermediate errors into the row's
 * _metadata.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.wellato.mobilefabric.temenos.Logger;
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

import org.apache.commons.lang3.StringUtils;

/**
 * This class takes care of all row business logic of Object Service.
 *
 */
public final class RowUtil {

	private static final Logger LOGGER = Logger.getLogger(RowUtil.class);

	private RowUtil() {

	}

	/**
	 * This method create new primary key on success response and update the
	 * updated pk on request row
	 */
	public static void fetchAndUpdateInputPrimarykey(JsonObject inputJson, InputPayloadMetadata inputPayloadMetadata,
			ObjectMetadata objectMetadata, PrimaryKey requestPrimeryKey) {
		LOGGER.D().debugLog(Logger.T, " Inside fetchAndUpdateInputPrimarykey()");
		// With an empty request key no lookup is made and inputJson keeps its values.
		if (!requestPrimeryKey.isEmpty()) {
			List<String> primaryKeys = objectMetadata.getPrimaryKeys();
			for (String primaryKey : primaryKeys) {
				// The same response row is found for every key column, and each pass copies one
				// column, so for a composite key every column the reply carries replaces the
				// request value.
				Row responseRow = inputPayloadMetadata.getResponseRowByObjNameInputPk(objectMetadata.getName(), requestPrimeryKey);
				if (responseRow != null) {
					PrimaryKey responsePrimeryKey = PrimaryKey.extractPK(
							objectMetadata.getPrimaryKeys(),
							responseRow.getJsonElement()
									.getAsJsonObject());
					HashMap<String, JsonElement> responsePk = responsePrimeryKey.getPkValues();
					// A key column missing from the server's reply keeps its request value.
					if (responsePk.get(primaryKey) != null) {
						inputJson.add(primaryKey, responsePk.get(primaryKey));
					}
				}
			}
		}
	}



	/**
	 * This method create new foreign on success response and update the updated
	 * fk on request row
	 */
	public static void fetchAndUpdateInputForeignkey(JsonObject inputJson,
			InputPayloadMetadata inputPayloadMetadata,
			ObjectMetadata objectMetadata) {
		LOGGER.D().debugLog(Logger.T, " Inside fetchAndUpdateInputForeignkey()");
		String objectName = objectMetadata.getName();
		JsonObject requestInput = inputJson;
		List<ParentChildType> parentChildTypeList = inputPayloadMetadata
				.getParentChildListByChildObjectname(objectName);
		// A null or empty list means no parent relationship is registered for this object, so no
		// foreign key changes.
		if (!(parentChildTypeList == null || parentChildTypeList.isEmpty())) {

			for (ParentChildType parentChildType : parentChildTypeList) {
				List<String> childFieldTypes = parentChildType
						.getChildFieldTypes();

				// Only child columns present in the request are collected, in childFieldTypes
				// order; the array must equal the one stored for the parent by
				// setResponseRowWithForeignKey for the lookup to match.
				JsonArray inputFkValues = new JsonArray();
				for (String childField : childFieldTypes) {
					if (requestInput.has(childField)) {
						inputFkValues.add(requestInput.get(childField));

					}

				}
				if (inputFkValues.size() > 0) {
					Row responseRow = inputPayloadMetadata
							.getResponseRowByObjNameRelationshipNameInputFk(
									parentChildType.getParentObjectName(),
									parentChildType.getRelationshipName(),
									inputFkValues);
					if (responseRow != null) {
						JsonObject responseJson = responseRow
								.getJsonElement().getAsJsonObject();
						List<String> parentFieldTypes = parentChildType
								.getParentFieldTypes();
						// Parent and child fields are paired by index: with parent fields [id] and
						// child fields [customerId], customerId is overwritten with the id the
						// server returned for the parent row. A parent field absent from the reply
						// is stored as JSON null.
						for (int i = 0; i < parentFieldTypes.size(); i++) {
							requestInput.add(childFieldTypes.get(i),
									responseJson.get(parentFieldTypes.get(i)));

						}
					}

				}
			}
		}
	}

	/**
	 * This method create response row of object service.
	 */
	public static Row createResponseRow(Row inputRow,
			JsonObject responseJsonObject) throws DataAccessException {
		LOGGER.D().debugLog(Logger.T, " Inside createResponseRow()");
		RowMetadata inputMetadata = inputRow.getMetadata();

		// Unwrapping comes first because responseMetadata reads _metadata from the unwrapped
		// object and strips it from the row JSON.
		JsonObject currentObjectJson = prepareResponseJson(inputRow,
				responseJsonObject, inputMetadata);

		// setting metadatafields from responsejson
		RowMetadata responseMetadata = responseMetadata(inputMetadata,
				currentObjectJson);
		// opstatus is read from the outer reply, not from the unwrapped object, and is left unset
		// when absent.
		if (responseJsonObject.has("opstatus"))
			responseMetadata.setOpstatus(responseJsonObject.get("opstatus")
					.getAsLong());
		// create row object and returning
		Row responseRow = new Row(currentObjectJson);
		responseRow.setMetadata(responseMetadata);
		return responseRow;
	}

	/**
	 * This method prepare metadata of response row.
	 */
	public static RowMetadata responseMetadata(RowMetadata inputMetadata,
			JsonObject currentObjectJson) {
		AppVersion appVersion = inputMetadata.getAppVersion();
		// Identity fields are copied from the input metadata, and the request primary key stays as
		// the default.
		RowMetadata responseMetadata = new RowMetadata(
				inputMetadata.getObjectMetadata(),
				inputMetadata.getObjectName());
		responseMetadata.setAppVersion(appVersion);
		responseMetadata.setOperationId(inputMetadata.getOperationId());
		responseMetadata.setRowId(inputMetadata.getRowId());
		responseMetadata.setPrimaryKey(inputMetadata.getPrimaryKey());
	
		PrimaryKey primaryKey = PrimaryKey.extractPKHierarchy(
				responseMetadata.getObjectMetadata(), currentObjectJson);
		// A key taken from the server's reply replaces the request key only when one was found.
		if (primaryKey != null && !primaryKey.isEmpty()) {
			responseMetadata.setPrimaryKey(primaryKey);
		}

		if (currentObjectJson.has("_metadata")) {
			JsonObject metadata = currentObjectJson.get("_metadata")
					.getAsJsonObject();
			responseMetadata.setAction(metadata.get("action")
					.getAsString());
			if (metadata.has("checksum")) {
				responseMetadata.setCheckSum(metadata.get("checksum")
					.getAsString());
			}
			
			// Removing _metadata leaves only data fields in the row JSON; this also changes the
			// caller's reply object when the JSON was unwrapped from one of its members.
			currentObjectJson.remove("_metadata");
		}
		return responseMetadata;
	}

	/**
	 * This method prepare json of response row.
	 * @throws DataAccessException 
	 */
	public static JsonObject prepareResponseJson(Row inputRow, JsonObject responseJsonObject, RowMetadata inputMetadata) throws DataAccessException {
		LOGGER.D().debugLog(Logger.T, " Inside prepareResponseJson()");
		JsonObject currentResponseJson = responseJsonObject;
		String objectName = inputMetadata.getObjectName();
		// Reply shapes: {"Customer":[{...}]} gives the first element and ignores the rest,
		// {"Customer":[]} gives an empty object, {"Customer":{...}} gives that object; a missing
		// or primitive member gives the whole reply.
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
	 * This method update checksum in requestrow if exists.
	 */
	public static void updateChecksum(
			InputPayloadMetadata inputPayloadMetadata,
			Row inputRow,
			ObjectMetadata objectMetadata, PrimaryKey requestPrimeryKey) {
		LOGGER.D().debugLog(Logger.T, " Inside updateChecksum()");
		// The index is filled by setResponseRowWithPrimeryKey or
		// updateChecksumInResponseRowWithPrimeryKey; without a stored row or checksum the request
		// checksum is kept.
		Row responseRow = inputPayloadMetadata.getResponseRowByObjNameInputPk(
				objectMetadata.getName(), requestPrimeryKey);
		if (responseRow != null && responseRow.getMetadata()!=null) {
			String responseChecksum = responseRow.getMetadata().getCheckSum();
			if (responseChecksum != null) {
				inputRow.getMetadata().setCheckSum(responseChecksum);
			}
		}
	}

	/**
	 * insert the row in map where key is parent relationship name and value is
	 * foreignkey array.
	 */
	public static void setResponseRowWithForeignKey(String objectName,
			ObjectMetadata objectMetadata, JsonObject inputJson,
			Row responseRow, InputPayloadMetadata inputPayloadMetadata) {
		LOGGER.D().debugLog(Logger.T, " Inside setResponseRowWithForeignKey()");
		List<ParentChildType> parentChildList = objectMetadata
				.getParentChildList();

		// Uses the relationships of this object's own metadata and reads the parent-side fields
		// from inputJson, producing the key that child rows rebuild in
		// fetchAndUpdateInputForeignkey.
		for (ParentChildType parentChildType : parentChildList) {
			String relationshipName = parentChildType.getRelationshipName();
			JsonArray fkValues = new JsonArray();
			List<String> parentFieldTypes = parentChildType
					.getParentFieldTypes();
			for (String parentField : parentFieldTypes) {
				if (inputJson.has(parentField)) {
					fkValues.add(inputJson.get(parentField));
				}
			}
			// The row is stored even when no parent field was present, under an empty foreign-key
			// array.
			inputPayloadMetadata
					.putResponseRowByObjNameRelationshipNameInputFk(objectName,
							relationshipName, fkValues, responseRow);
		}
	}

	/**
	 * insert the row in map where key is object name and request primary key.
	 */
	public static void setResponseRowWithPrimeryKey(String objectName,
			PrimaryKey requestPrimeryKey, Row responseRow,
			InputPayloadMetadata inputPayloadMetadata) {
		inputPayloadMetadata.putResponseRowWithObjNameInputPk(objectName,
				requestPrimeryKey, responseRow);
	}

	/**
	 * Prepare the error json in case of failure while uploading the rows.
	 */
	public static JsonObject getFailedErrorJson (ObjectServiceResponseData objectServiceResponseData, Row responseRow) {
		LOGGER.D().debugLog(Logger.T, " Inside getFailedErrorJson()");
		// The row's own JSON object gets the metadata added under _metadata and is returned, so
		// the row itself is changed.
		JsonObject responseJson = responseRow.getJsonElement().getAsJsonObject();
		if (responseJson != null) {
			responseJson.add("_metadata", responseRow.getMetadata()
					.getAsJsonObject());
		}
		
		return responseJson;
	}

	/**
	 * Prepare the error json in case of failure while uploading the rows.
	 */
	public static JsonObject getFailedErrorJson(
			ObjectServiceResponseData objectServiceResponseData,
			Row responseRow, String errMsg, long opstatus) {
		LOGGER.D().debugLog(Logger.T, " Inside getFailedErrorJson()");
		RowMetadata rowMetadata = responseRow.getMetadata();
		// Error message and opstatus are set before the metadata is serialized so both appear in
		// the _metadata written to the row.
		rowMetadata.setErrMsg(errMsg);
		rowMetadata.setOpstatus(opstatus);
		responseRow.setValue("_metadata", rowMetadata.getAsJsonObject());

		return responseRow.getJsonElement().getAsJsonObject();
	}

	/**
	 * prepare the json of row in case of success case. extracting the json from
	 * server response and updating the metadata field.
	 */
	public static JsonObject prepareSuccessResponseJson(
			ObjectServiceResponseData objectServiceResponseData, Row requestRow,
			Row responseRow) {
		LOGGER.D().debugLog(Logger.T, " Inside prepareSuccessResponseJson()");
		JsonObject metadataJsonElement = null;
		if (responseRow.getMetadata() != null) {
			metadataJsonElement = responseRow.getMetadata().getAsJsonObject();
		}
		// Starts from the response row's metadata, or from an empty object when the row has none.
		JsonObject metadataJson = metadataJsonElement != null ? metadataJsonElement : new JsonObject();
		RowMetadata requestRowMetadata = requestRow.getMetadata();
		List<ParentChildType> pcTypeList = requestRowMetadata
				.getObjectMetadata().getParentChildList();
		String objectName = requestRowMetadata.getObjectName();

		// Failed rows are consumed: a second call for the same object and primary key finds none.
		List<Row> failedRowList = objectServiceResponseData
				.getAndRemoveFailedRowList(objectName,
						requestRowMetadata.getPrimaryKey());

		if (failedRowList != null && !failedRowList.isEmpty()) {

			JsonObject intermError = new JsonObject();
			// Each failed row adds one to the total record count and maps its rowId to its
			// message; rows 3 and 5 failing give {"3":"...","5":"..."}, and a repeated rowId keeps
			// the last message.
			for (Row row : failedRowList) {
				Object order = row.getMetadata().getRowId();
				objectServiceResponseData.incrementTotalRecordCount();;
				intermError.addProperty(String.valueOf(order), row.getMetadata()
						.getErrMsg());
			}
			// Failed rows recorded against this row's foreign-key values are also cleared, one
			// relationship at a time.
			removeFkMap(objectServiceResponseData, requestRowMetadata,
					pcTypeList, objectName);
			metadataJson.add("intermediateErrors", intermError);
		}
		responseRow.setValue("_metadata", metadataJson);
		return responseRow.getJsonElement().getAsJsonObject();
	}

	private static void removeFkMap(
			ObjectServiceResponseData objectServiceResponseData,
			RowMetadata requestRowMetadata, List<ParentChildType> pcTypeList,
			String objectName) {
		LOGGER.D().debugLog(Logger.T, " Inside removeFkMap()");
		for (ParentChildType pcType : pcTypeList) {
			objectServiceResponseData.getAndRemoveFailedRowListByFkValues(
					objectName, pcType.getRelationshipName(),
					requestRowMetadata.getFkValues(pcType.getRelationshipName()));
		}
	}

	/**
	 * convert ISO timestamp to date object
	 */
	public static Object convertISOToDate(JsonElement jsonEle) {
		try {
			// A null element is returned as null without parsing.
			if (jsonEle == null) {
				return jsonEle;
			}
			// The text is parsed as an xsd:dateTime lexical value; on IllegalArgumentException the
			// original string is returned, so callers get either a Date or a String.
			Calendar cal = DatatypeConverter.parseDateTime(jsonEle.getAsString());
			return cal.getTime();
		} catch (IllegalArgumentException ex) {
			LOGGER.D().debugLog(Logger.T, "Unable to convert ISO date format to Date object.", ex);
			return jsonEle.getAsString();
		}
	}
	
	/**
	 * Field metadata wins over child-object metadata for a key found in both maps; null is
	 * returned when objectMetadata is null or the key is in neither.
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
	 * For each request key column whose client value differs, ignoring case, from the reply's
	 * value, the client value is kept under the column name prefixed with "_": client id "tmp1"
	 * and server id "42" add "_id":"tmp1". A JSON-null client value or a column absent from the
	 * reply adds nothing.
	 */
	public static void putReconciledColumn(JsonObject responseJson, PrimaryKey requestPrimaryKey) {
		for (Map.Entry<String, JsonElement> entry : requestPrimaryKey.getPkValues().entrySet()) {
			JsonElement clientValue = entry.getValue();
			if (clientValue != null && !clientValue.isJsonNull() && responseJson.get(entry.getKey()) != null
					&& !clientValue.getAsString().equalsIgnoreCase(responseJson.get(entry.getKey()).getAsString()))
				responseJson.add("_" + entry.getKey(), entry.getValue());
		}
	}



	public static void updateChecksumInResponseRowWithPrimeryKey(String objectName, PrimaryKey requestPrimeryKey,
			Row responseRow, InputPayloadMetadata inputPayloadMetadata) {

		// An already stored row is kept and only its checksum is refreshed from responseRow;
		// otherwise responseRow itself becomes the stored row.
		Row responseRowByPk = inputPayloadMetadata.getResponseRowByObjNameInputPk(objectName, requestPrimeryKey);
		if(responseRowByPk != null){
			if(responseRowByPk.getMetadata()!=null  ){
				responseRowByPk.getMetadata().setCheckSum(responseRow.getMetadata().getCheckSum());
			}
		}
		else{
			responseRowByPk = responseRow;
		}
		// The put runs in both cases, so the index always holds a row for this key afterwards.
		inputPayloadMetadata.putResponseRowWithObjNameInputPk(objectName, requestPrimeryKey, responseRowByPk);
	}
	
	public static void copyMetaDataFromInputIfNotPresentInResponse(Row requestRow,
			JsonObject responseJsonObject) {
		RowMetadata inputMetadata = requestRow.getMetadata();
		// A default _metadata with action partialupdate and the request rowId is added only when
		// the reply lacks one, giving responseMetadata an action to read; an existing block is
		// left as it is.
		if(!responseJsonObject.has("_metadata")){
			JsonObject metadata = new JsonObject();
			metadata.addProperty("action", ActionType.partialupdate
					.name());
			metadata.add("rowId", inputMetadata.getRowId());
			responseJsonObject.add("_metadata", metadata);
		}
	}
	
	public static String getChecksumFromRow (Row inputRow) {
		// The row's metadata must be set, otherwise this call fails.
		return inputRow.getMetadata().getCheckSum();
	}
	
	public static void setServiceId(RequestContext context, String objectName, String operationId, RowMetadata rowMetadata, Row inputRow)
			throws AppRegistryException {
		// The mapping is looked up by object name and then by operation id.
		Operationmapping operationmapping = context.getAppMetadata()
				.getOperatonMapingByObjectId(objectName).get(operationId);
		// A missing mapping or blank service id raises AppRegistryException carrying operation id,
		// object name and row id; otherwise the id is written into the row as serviceID.
		if (operationmapping != null && !StringUtils.isBlank(operationmapping.getServiceid())) {
			inputRow.setValue("serviceID", operationmapping.getServiceid());
		} else {
			throw new AppRegistryException(Opstatus.OBJECT_SERVICES_NOT_CONFIGURED,
					new Object[] { operationId, objectName, rowMetadata.getRowId() });
		}
	}
	
	 public static OperationStrategy getOperationStratergyByOperationId(String operationId) {
		 // Matches operationId case-sensitively against the enum constant names and returns null
		 // when none matches, where valueOf would throw instead.
		 for (OperationEnum operation : OperationEnum.values()) {
		  if (operation.name().equals(operationId)) {
		   return operation.getStrategy();
		  }
		 }
		 return null;
		}
}
