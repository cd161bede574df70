/*
 * Holds the identifiers of one service operation, plus the output description that
 * OperationDataBuilder attaches after validation. All setters except setVersion are
 * package-private, so code outside this package can read these values but cannot change them.
 */
package com.solvavo.middleware.api;

import com.solvavo.middleware.appservices.common.constants.OperationEnum;

public class OperationData {
    /* Request specific objects */
    private String serviceId;
    private String operationId;
    private String objectId;
    private OperationEnum operation;
    private String version;

    /* Response specific objects */
    private ServiceOutputWrapper serviceOutputWrapper;

    public String getServiceId() {
        return serviceId;
    }

    void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    /**
     * Package-private, unlike the other getters; ServiceRequestBuilder reads it to fill the
     * serviceID input.
     */
    String getOperationId() {
        return operationId;
    }

    void setOperationId(String operationId) {
        this.operationId = operationId;
    }

    public String getObjectId() {
        return objectId;
    }

    void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public OperationEnum getOperation() {
        return operation;
    }

    void setOperation(OperationEnum operation) {
        this.operation = operation;
    }

    public ServiceOutputWrapper getServiceOutputWrapper() {
        return serviceOutputWrapper;
    }

    /**
     * Only set for integration operations; it stays null when the builder was given an object id.
     */
    void setServiceOutputWrapper(ServiceOutputWrapper serviceOutputWrapper) {
        this.serviceOutputWrapper = serviceOutputWrapper;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

}
