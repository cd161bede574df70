/*
 * Per-request holder for the parsed input rows and the lookup tables used while a batch of object
 * rows is processed. Response rows are indexed two ways: by object name and input primary key, and
 * by object name, relationship name and foreign-key value array, so a later row can find the
 * response to an earlier row it refers to. The holder also carries the servlet request and
 * response, query parameters, data controller request, request data, abort policy, downloadable
 * object list and delta context. Builder code in this package sets these values and processing
 * code reads them.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.JsonArray;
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

import org.apache.log4j.Logger;

public class InputPayloadMetadata {

	private static final Logger LOGGER = Logger.getLogger(InputPayloadMetadata.class);
	/**
	 * Maps object name to input primary key to response row. Lookups depend on how PrimaryKey
	 * defines equality and hashing.
	 */
	private Map<String, Map<PrimaryKey, Row>> responseRowByObjNameAndInPk = new HashMap<String, Map<PrimaryKey, Row>>();
	/**
	 * Maps object name to relationship name to foreign-key values to response row. Keys are Gson
	 * JsonArrays compared element by element, so values must be in the same order when stored and
	 * when looked up. An array changed after it is stored will no longer be found.
	 */
	private Map<String, Map<String, Map<JsonArray, Row>>> responseFkByObjNameRelationshipNameAndInputFk = new HashMap<String, Map<String, Map<JsonArray, Row>>>();
	/**
	 * Starts as an empty list so addRow works without setRowElement. setRowElement replaces it
	 * with the caller's list.
	 */
	private List<Row> rowList = new ArrayList<Row>();
	private HttpServletRequest httpServletRequest;
	private Map<String, String> queryParams;
	private HttpServletResponse httpServletResponse;
	/**
	 * Stays null until setParentChildListByChildObjectname is called, and the getter dereferences
	 * it, so it must be set first.
	 */
	private Map<String, List<ParentChildType>> parentChildListByChildObjectname = null;
	private DataControllerRequest dcr;
	private RequestData requestData;
	private AbortPolicy abortPolicy;
	private List<String> downloadbleObjectList;
	private ResponseDeltaContextDTO deltaContextDTO = null;

	/**
	 * Returns null when the object name has no entries or the key is absent.
	 */
	public Row getResponseRowByObjNameInputPk(final String objectName, final PrimaryKey requestPrimeryKey) {
		final Map<PrimaryKey, Row> responsePkByInputPk = responseRowByObjNameAndInPk.get(objectName);
		return (responsePkByInputPk != null) ? responsePkByInputPk.get(requestPrimeryKey) : null;
	}

	public HttpServletRequest getHttpServletRequest() {
		return httpServletRequest;
	}

	public Map<String, String> getQueryParamMap() {
		return queryParams;
	}

	public void setHttpServletRequest(final HttpServletRequest httpServletRequest) {
		this.httpServletRequest = httpServletRequest;
	}

	void setJsonQueryParam(final Map<String, String> hashMap) {
		queryParams = hashMap;
	}

	public void setHttpServletResponse(HttpServletResponse httpServletResponse) {
		this.httpServletResponse = httpServletResponse;
	}

	public HttpServletResponse getHttpServletResponse() {
		return httpServletResponse;
	}

	/**
	 * Creates the inner map the first time an object name is seen. A second put with an equal key
	 * replaces the earlier row.
	 */
	public void putResponseRowWithObjNameInputPk(final String objectName, final PrimaryKey requestPrimeryKey,
			final Row responseRow) {

		LOGGER.debug(" Inside putResponseRowWithObjNameInputPk()");
		Map<PrimaryKey, Row> responseRowByRequestPk = responseRowByObjNameAndInPk.get(objectName);
		if (responseRowByRequestPk == null) {
			responseRowByRequestPk = new HashMap<PrimaryKey, Row>();
			responseRowByObjNameAndInPk.put(objectName, responseRowByRequestPk);
		}
		responseRowByRequestPk.put(requestPrimeryKey, responseRow);
	}

	/**
	 * Returns null when any of the three levels has no entry.
	 */
	public Row getResponseRowByObjNameRelationshipNameInputFk(final String objectName, final String relationshipName,
			final JsonArray fkValues) {

		LOGGER.debug(" Inside getResponseRowByObjNameRelationshipNameInputFk()");
		final Map<String, Map<JsonArray, Row>> responseRowByRelationshipnameAndInputFk = responseFkByObjNameRelationshipNameAndInputFk
				.get(objectName);
		if (responseRowByRelationshipnameAndInputFk != null) {
			final Map<JsonArray, Row> responseRowByInputFk = responseRowByRelationshipnameAndInputFk
					.get(relationshipName);
			return (responseRowByInputFk != null) ? responseRowByInputFk.get(fkValues) : null;
		}
		return null;
	}

	void setParentChildListByChildObjectname(
			final Map<String, List<ParentChildType>> parentChildListByChildObjectname) {
		this.parentChildListByChildObjectname = parentChildListByChildObjectname;
	}

	/**
	 * Returns null for an object name with no parent relationships. Throws NullPointerException if
	 * the map was never set.
	 */
	public List<ParentChildType> getParentChildListByChildObjectname(final String objectName) {
		return parentChildListByChildObjectname.get(objectName);
	}

	/**
	 * Builds missing levels on demand. For a new object name the first branch creates both inner
	 * maps at once, while the second branch reuses the existing relationship map. A repeated key
	 * replaces the earlier row.
	 */
	public void putResponseRowByObjNameRelationshipNameInputFk(final String objectName,
			final String relationshipName, final JsonArray fkValues, final Row responseRow) {

		LOGGER.debug(" Inside putResponseRowByObjNameRelationshipNameInputFk()");
		Map<String, Map<JsonArray, Row>> responseRowByRelationshipnameAndInputFk = responseFkByObjNameRelationshipNameAndInputFk
				.get(objectName);
		if (responseRowByRelationshipnameAndInputFk == null) {
			responseRowByRelationshipnameAndInputFk = new HashMap<String, Map<JsonArray, Row>>();
			final Map<JsonArray, Row> responseRowByInputFk = new HashMap<JsonArray, Row>();
			responseRowByInputFk.put(fkValues, responseRow);
			responseRowByRelationshipnameAndInputFk.put(relationshipName, responseRowByInputFk);
			responseFkByObjNameRelationshipNameAndInputFk.put(objectName, responseRowByRelationshipnameAndInputFk);
		} else {
			Map<JsonArray, Row> responseRowByInputFk = responseRowByRelationshipnameAndInputFk.get(relationshipName);
			if (responseRowByInputFk == null) {
				responseRowByInputFk = new HashMap<JsonArray, Row>();
				responseRowByRelationshipnameAndInputFk.put(relationshipName, responseRowByInputFk);
			}
			responseRowByInputFk.put(fkValues, responseRow);
		}
	}

	Map<String, List<ParentChildType>> getParentChildListByChildObjectnameMap() {
		return parentChildListByChildObjectname;
	}

	void setDCR(final DataControllerRequest dcr) {
		this.dcr = dcr;
	}

	public DataControllerRequest getDcr() {
		return dcr;
	}

	public RequestData getRequestData() {
		return requestData;
	}

	public void setRequestData(final RequestData requestData) {
		this.requestData = requestData;
	}

	public AbortPolicy getAbortPolicy() {
		return abortPolicy;
	}

	public void setAbortPolicy(final AbortPolicy abortPolicy) {
		this.abortPolicy = abortPolicy;
	}

	/**
	 * Replaces the list, so rows added before this call are dropped and later addRow calls write
	 * into the supplied list.
	 */
	void setRowElement(final List<Row> rowList) {
		this.rowList = rowList;
	}

	public List<Row> getRowList() {
		return rowList;
	}

	/**
	 * Appends in call order. getRowList returns this same live list.
	 */
	void addRow(final Row row) {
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

	public void setDeltaContextDTO(final ResponseDeltaContextDTO deltaContextDTO) {
		this.deltaContextDTO = deltaContextDTO;
	}
}
