/*
 * Gathers maps and an optional outer request for one service call and turns them into a
 * ServiceRequest. build first adds default inputs from the OperationData given at construction,
 * then hands the same map objects to the new request.
 */
package com.solvavo.middleware.api;

import com.solvavo.middleware.controller.DataControllerRequest;

import java.util.HashMap;
import java.util.Map;

public class ServiceRequestBuilder {

    private DataControllerRequest dcRequest;
    private OperationData operationData;
    private Map<String, Object> inputMap = new HashMap<String, Object>();
    private Map<String, Object> headerMap = new HashMap<String, Object>();
    private Map<String, Object> attributesMap = new HashMap<String, Object>();

    public ServiceRequestBuilder(OperationData operationData) {
        this.operationData = operationData;
    }

    public ServiceRequestBuilder withDCRRequest(DataControllerRequest dcrReq) {
        this.dcRequest = dcrReq;
        return this;
    }

    /**
     * Replaces the default map with the caller's own. build later writes defaults into it, so the
     * passed map must be mutable and is changed in place.
     */
    public ServiceRequestBuilder withInputs(Map<String, Object> inputMap) {
        this.inputMap = inputMap;
        return this;
    }

    public ServiceRequestBuilder withHeaders(Map<String, Object> headerMap) {
        this.headerMap = headerMap;
        return this;
    }

    public ServiceRequestBuilder withAttributes(Map<String, Object> attributesMap) {
        this.attributesMap = attributesMap;
        return this;
    }

    public DataControllerRequest getDCRequest() {
        return dcRequest;
    }

    public Map<String, Object> getInputMap() {
        return inputMap;
    }

    public Map<String, Object> getHeaderMap() {
        return headerMap;
    }

    public Map<String, Object> getAttributesMap() {
        return attributesMap;
    }

    /**
     * Calling build twice reuses the same maps, so both requests share them and the defaults are
     * just rewritten.
     */
    public ServiceRequest build() {
        ServiceRequest integrationRequest = new ServiceRequest();
        addDefaults();
        integrationRequest.setInputMap(getInputMap());
        integrationRequest.setHeaderMap(getHeaderMap());
        integrationRequest.setAttributesMap(getAttributesMap());
        integrationRequest.setDcrRequest(getDCRequest());
        return integrationRequest;
    }

    /**
     * These defaults overwrite any caller-supplied appID, serviceID, channel or version header
     * with the same key.
     */
    private void addDefaults() {
        getInputMap().put("appID", operationData.getServiceId());
        getInputMap().put("serviceID", operationData.getOperationId());
        getInputMap().put("channel", "rc");
        getHeaderMap().put("X-Kony-API-Version", operationData.getVersion());
    }

}
