/*
 * Holds per-request state that the request-building and processing steps share: the servlet
 * request and response, query parameters, a controller request, parsed request data and an abort
 * policy. It also keeps lookup tables that tie each response row back to the input that produced
 * it. Rows are cached either by object name and input primary key, or by object name, relationship
 * name and input foreign-key values, so later steps can find a response without rescanning.
 * Reconciled column values are staged with setReconciledColumns and then copied onto one response
 * row by putReconciledColumn, which empties the staging map. Package-private setters can only be
 * called from classes in this package, while the getters are public.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.solvavo.middleware.controller.DataControllerRequest;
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

/**
 * This class will act like meta data for application during request processing.
 * It will provide details of various requests & response received from and sent
 * to external data services.
 */
public class InputPayloadMetadata {

    private static final Logger LOGGER = Logger.getLogger(InputPayloadMetadata.class);
	
    /*
     * response row by object name and request primary key. This is not AO/DD
     * based primary. Object primary key can be anything here
     */
    private Map<String, Map<PrimaryKey, Row>> responseRowByObjNameAndInPk =
	    new HashMap<String, Map<PrimaryKey, Row>>();

    /*
     * Map for storing response by input foreign key.
     */
    private Map<String, Map<String, Map<JsonArray, Row>>> responseFkByObjNameRelationshipNameAndInputFk =
	    new HashMap<String, Map<String, Map<JsonArray, Row>>>();

    /*
     * Map for reconciled columns.
     */
    private Map<String, JsonElement> reconciledColumns = new HashMap<String, JsonElement>();

    /*
     * Row object with in the object
     */
    private List<Row> rowList = new ArrayList<Row>();

    /*
     * Service type related properties.
     */
    private HttpServletRequest httpServletRequest;
    private Map<String, String> queryParams;
    private HttpServletResponse httpServletResponse;
    private Map<String, List<ParentChildType>> parentChildListByChildObjectname;
    private DataControllerRequest dcr;

	private RequestData requestData;

	private AbortPolicy abortPolicy;

    public Row getResponseRowByObjNameInputPk(String objectName, PrimaryKey requestPrimeryKey) {
	// Two-level lookup that returns null both when no row was stored for the object name and when
	// the object has rows but none under this key.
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

    /**
     * Package-private, so only classes in this package can supply the query parameter map;
     * getQueryParamMap returns null until this is called.
     */
    void setJsonQueryParam(Map<String, String> queryParamMap) {
        this.queryParams = queryParamMap;
    }

    public void setHttpServletResponse(HttpServletResponse httpServletResponse) {
        this.httpServletResponse = httpServletResponse;
    }
    
    public HttpServletResponse getHttpServletResponse() {
        return httpServletResponse;
    }
    /**
     * 
     * @param objectName:objectName
     * @param requestPrimeryKey :requestPrimeryKey
     * @param responseRow: responseRow
     */
    public void putResponseRowWithObjNameInputPk(String objectName, PrimaryKey requestPrimeryKey, Row responseRow) {
	LOGGER.debug(" Inside putResponseRowWithObjNameInputPk()");
	// Creates the inner map the first time an object name is used, so callers never have to
	// pre-register objects; storing again under the same object name and key replaces the earlier
	// row.
	Map<PrimaryKey, Row> responseRowByRequestPk = responseRowByObjNameAndInPk.get(objectName);
	if (responseRowByRequestPk == null) {
	    responseRowByRequestPk = new HashMap<PrimaryKey, Row>();
	    responseRowByObjNameAndInPk.put(objectName, responseRowByRequestPk);
	}
	responseRowByRequestPk.put(requestPrimeryKey, responseRow);
    }

    /**
     * Get the response for given input foreign key
     * 
     * @param objectName
     * @param relationshipName
     * @param fkValues
     * @return
     */
	public Row getResponseRowByObjNameRelationshipNameInputFk(String objectName, String relationshipName,
			JsonArray fkValues) {
		LOGGER.debug(" Inside getResponseRowByObjNameRelationshipNameInputFk()");
		// Returns null at whichever level is missing: an unknown object name, an unknown
		// relationship name, or no row for these foreign-key values. Gson's JsonArray compares by
		// element contents in order, so an array with the same values finds the stored row, while
		// a reordered array does not.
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

    public List<ParentChildType> getParentChildListByChildObjectname(String objectName) {
	// Requires setParentChildListByChildObjectname to have run first; until then the field is null
	// and this call throws NullPointerException. Returns null for a child object name that has no
	// entry.
	return this.parentChildListByChildObjectname.get(objectName);
    }

    /**
     * putting the response for given input foreign key
     * 
     * @param objectName
     * @param relationshipName
     * @param fkValues
     * @param responseRow
     */
	public void putResponseRowByObjNameRelationshipNameInputFk(String objectName, String relationshipName,
			JsonArray fkValues, Row responseRow) {
		LOGGER.debug(" Inside putResponseRowByObjNameRelationshipNameInputFk()");
		Map<String, Map<JsonArray, Row>> responseRowByRelationshipnameAndInputFk = responseFkByObjNameRelationshipNameAndInputFk
				.get(objectName);
		// For the first row of an object, both nested maps are built at once with the row already
		// inside. Otherwise the relationship map is reused and only a missing inner map is
		// created. Either way, an existing row under the same foreign-key values is replaced. The
		// fkValues array is held as a key, so it must not change afterwards or the entry can no
		// longer be found.
		if (responseRowByRelationshipnameAndInputFk == null) {
			responseRowByRelationshipnameAndInputFk = new HashMap<String, Map<JsonArray, Row>>();
			Map<JsonArray, Row> responseRowByInputFk = new HashMap<JsonArray, Row>();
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

    void setDCR(DataControllerRequest dcr) {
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
     * Replaces the list itself rather than copying its contents, so later addRow calls append to
     * the caller's list.
     */
    void setRowElement(List<Row> rowList) {
        this.rowList = rowList;
    }
   public List<Row> getRowList() {
        return rowList;
    }
    
   /**
    * Appends to whichever list is current: the initial empty list or the one passed to
    * setRowElement.
    */
   void addRow(Row row) {
        this.rowList.add(row);
    }

    
    /**
     * Setter method for the given reconciled Columns.
     * @param columnName
     * @param oldValue
     */
    public void setReconciledColumns(String columnName, JsonElement oldValue) {
        // The staging map is keyed by column name, so a second call for the same column overwrites
        // the earlier old value. Values wait here until putReconciledColumn or
        // clearReconciledColumn runs.
        this.reconciledColumns.put(columnName, oldValue);
    }
    
    /**
     * Putting the reconciled columns to the next operation.
     * @param responseRow
     */
    public void putReconciledColumn(Row responseRow) {
        // Each staged column is written under its name with a leading underscore; for example,
        // column status staged with old value "OPEN" becomes _status = "OPEN" on the row.
        for (Map.Entry<String, JsonElement> entry : reconciledColumns.entrySet()) {
          responseRow.setValue("_"+entry.getKey(),entry.getValue());
        }
        // Clearing here means staged values reach only this one row; the next row gets only what
        // is staged after this call.
        reconciledColumns.clear();
    }

    public void clearReconciledColumn(){
        reconciledColumns.clear();
    }

}
