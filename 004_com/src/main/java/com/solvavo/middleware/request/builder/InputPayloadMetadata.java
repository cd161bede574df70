/*
 * Holds the per-request state that the request builder and the processing strategies share. This
 * includes the servlet request and response, query parameters, parent-child relationship metadata,
 * abort policy, delta context and upload checksum. It also keeps two lookup indexes from input
 * keys to the response rows built for them. A strategy records a response row under an object name
 * and input primary key, or under an object name, relationship name and foreign-key values, and
 * later rows find their counterparts by the same keys. The query params, relationship map, data
 * controller request, row list and addRow are package-private, so only code in this package can
 * set or append them.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.JsonArray;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.objservices.runtime.ResponseDeltaContextDTO;
import com.solvavo.middleware.objservices.runtime.metadata.ParentChildType;
import com.solvavo.middleware.objservices.runtime.request.PrimaryKey;
import com.solvavo.middleware.request.parser.RequestData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class InputPayloadMetadata {
	private static final Logger LOGGER = Logger.getLogger(InputPayloadMetadata.class);

	/**
	 * Two-level index from object name, then input primary key, to the response row built for that
	 * key. It is a HashMap, so lookups depend on PrimaryKey's equals and hashCode.
	 */
	private Map<String, Map<PrimaryKey, Row>> responseRowByObjNameAndInPk = new HashMap<String, Map<PrimaryKey, Row>>();
	/**
	 * Three-level index from object name, then relationship name, then the JsonArray of
	 * foreign-key values, to a response row. Gson's JsonArray compares by its elements, so two
	 * separate arrays with equal contents find the same row.
	 */
	private Map<String, Map<String, Map<JsonArray, Row>>> responseFkByObjNameRelationshipNameAndInputFk = new HashMap<String, Map<String, Map<JsonArray, Row>>>();
	/**
	 * Rows in the order they were added. setRowElement replaces this list by reference instead of
	 * appending to it.
	 */
	private List<Row> rowList = new ArrayList<Row>();
	private HttpServletRequest httpServletRequest;
	private Map<String, String> queryParams;
	private HttpServletResponse httpServletResponse;
	private Map<String, List<ParentChildType>> parentChildListByChildObjectname;
	private DataControllerRequest dcr;
	private RequestData requestData;
	private AbortPolicy abortPolicy;
	private List<String> downloadbleObjectList;
	private ResponseDeltaContextDTO deltaContextDTO = null;
	private String uploadRequestChecksum;

	/**
	 * Returns null both when the object name was never recorded and when it was recorded but this
	 * key was not, so callers cannot tell those two cases apart.
	 */
	public Row getResponseRowByObjNameInputPk(String objectName, PrimaryKey requestPrimeryKey) {
		Map<PrimaryKey, Row> responsePkByInputPk = responseRowByObjNameAndInPk.get(objectName);
		return responsePkByInputPk != null ? responsePkByInputPk.get(requestPrimeryKey) : null;
	}

	public HttpServletRequest getHttpServletRequest() {
		return httpServletRequest;
	}

	public Map<String, String> getQueryParamMap() {
		return queryParams;
	}

	public void setHttpServletRequest(HttpServletRequest httpServletRequest) {
		this.httpServletRequest = httpServletRequest;
	}

	void setJsonQueryParam(Map<String, String> hashMap) {
		this.queryParams = hashMap;
	}

	public void setHttpServletResponse(HttpServletResponse httpServletResponse) {
		this.httpServletResponse = httpServletResponse;
	}

	public HttpServletResponse getHttpServletResponse() {
		return httpServletResponse;
	}

	/**
	 * Creates the inner map the first time an object name is seen. A second put with an equal key
	 * replaces the earlier row. For example, put("Order", pk1, r1) followed by put("Order", pk1,
	 * r2) leaves r2.
	 */
	public void putResponseRowWithObjNameInputPk(String objectName, PrimaryKey requestPrimeryKey, Row responseRow) {
		LOGGER.D().debugLog(Logger.T, " Inside putResponseRowWithObjNameInputPk()");
		Map<PrimaryKey, Row> responseRowByRequestPk = responseRowByObjNameAndInPk.get(objectName);
		if (responseRowByRequestPk == null) {
			responseRowByRequestPk = new HashMap<PrimaryKey, Row>();
			responseRowByObjNameAndInPk.put(objectName, responseRowByRequestPk);
		}
		responseRowByRequestPk.put(requestPrimeryKey, responseRow);
	}

	/**
	 * Walks the three levels in turn and returns null as soon as any level is missing.
	 */
	public Row getResponseRowByObjNameRelationshipNameInputFk(String objectName, String relationshipName,
			JsonArray fkValues) {
		LOGGER.D().debugLog(Logger.T, " Inside getResponseRowByObjNameRelationshipNameInputFk()");
		Map<String, Map<JsonArray, Row>> responseRowByRelationshipnameAndInputFk = responseFkByObjNameRelationshipNameAndInputFk
				.get(objectName);
		if (responseRowByRelationshipnameAndInputFk != null) {
			Map<JsonArray, Row> responseRowByInputFk = responseRowByRelationshipnameAndInputFk.get(relationshipName);
			return responseRowByInputFk != null ? responseRowByInputFk.get(fkValues) : null;
		}
		return null;
	}

	void setParentChildListByChildObjectname(Map<String, List<ParentChildType>> parentChildListByChildObjectname) {
		this.parentChildListByChildObjectname = parentChildListByChildObjectname;
	}

	/**
	 * setParentChildListByChildObjectname must be called first, because the map field starts out
	 * null. Once it is set, an unknown child object name returns null.
	 */
	public List<ParentChildType> getParentChildListByChildObjectname(String objectName) {
		return parentChildListByChildObjectname.get(objectName);
	}

	/**
	 * The first branch builds both missing levels at once. The else branch reuses the existing
	 * relationship map and creates the innermost map only when the relationship is new. In either
	 * case, an fkValues array equal to an earlier one overwrites that earlier row.
	 */
	public void putResponseRowByObjNameRelationshipNameInputFk(String objectName, String relationshipName,
			JsonArray fkValues, Row responseRow) {
		LOGGER.D().debugLog(Logger.T, " Inside putResponseRowByObjNameRelationshipNameInputFk()");
		Map<String, Map<JsonArray, Row>> responseRowByRelationshipnameAndInputFk = responseFkByObjNameRelationshipNameAndInputFk
				.get(objectName);
		if (responseRowByRelationshipnameAndInputFk == null) {
			responseRowByRelationshipnameAndInputFk = new HashMap<String, Map<JsonArray, Row>>();
			Map<JsonArray, Row> responseRowByInpuhFk = new HashMap<JsonArray, Row>();
			responseRowByInpuhFk.put(fkValues, responseRow);
			responseRowByRelationshipnameAndInputFk.put(relationshipName, responseRowByInpuhFk);
			responseFkByObjNameRelationshipNameAndInputFk.put(objectName, responseRowByRelationshipnameAndInputFk);
		} else {
			Map<JsonArray, Row> responseRowByInpuhFk = responseRowByRelationshipnameAndInputFk.get(relationshipName);
			if (responseRowByInpuhFk == null) {
				responseRowByInpuhFk = new HashMap<JsonArray, Row>();
				responseRowByRelationshipnameAndInputFk.put(relationshipName, responseRowByInpuhFk);
			}
			responseRowByInpuhFk.put(fkValues, responseRow);
		}
	}

	/**
	 * Returns the whole map by reference, or null if it has not been set yet.
	 */
	Map<String, List<ParentChildType>> getParentChildListByChildObjectnameMap() {
		return parentChildListByChildObjectname;
	}

	void setDcr(DataControllerRequest dcr) {
		this.dcr = dcr;
	}

	public DataControllerRequest getDcr() {
		return dcr;
	}

	public RequestData getRequestData() {
		return requestData;
	}

	public void setRequestData(RequestData requestData) {
		this.requestData = requestData;
	}

	public AbortPolicy getAbortPolicy() {
		return abortPolicy;
	}

	public void setAbortPolicy(AbortPolicy abortPolicy) {
		this.abortPolicy = abortPolicy;
	}

	/**
	 * Later addRow calls append to the list passed in here. Passing null makes addRow fail.
	 */
	void setRowElement(List<Row> rowElement) {
		this.rowList = rowElement;
	}

	public List<Row> getRowList() {
		return rowList;
	}

	void addRow(Row row) {
		rowList.add(row);
	}

	public List<String> getDownloadbleObjectList() {
		return downloadbleObjectList;
	}

	public void setDownloadbleObjectList(List<String> downloadbleObjectList) {
		this.downloadbleObjectList = downloadbleObjectList;
	}

	public ResponseDeltaContextDTO getDeltaContextDTO() {
		return deltaContextDTO;
	}

	public void setDeltaContextDTO(ResponseDeltaContextDTO deltaContextDTO) {
		this.deltaContextDTO = deltaContextDTO;
	}

    public String getUploadRequestChecksum() {
        return uploadRequestChecksum;
    }

    public void setUploadRequestChecksum(String uploadRequestChecksum) {
        this.uploadRequestChecksum = uploadRequestChecksum;
    }

}
