package com.solvavo.middleware.api;

/**
 * Object to contain the operation related data
 */
public class OperationData {

    /**
     * Setters are package-private, so only code in this package can fill an instance; callers
     * outside it get read-only access through the public getters.
     */
    private String serviceId;
    private String operationId;
    private String objectId;
    private OperationsEnum operation;

    private String version;

    /**
     * Holds the populated service output; it stays null until the package-private setter is
     * called.
     */
    private ServiceOutputWrapper serviceOutputWrapper;

    /**
     * Get service id for the Operation
     *
     * @return the service id
     */
    public String getServiceId() {
        return serviceId;
    }

    /**
     * Set the service id
     *
     * @param serviceId
     */
    void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    /**
     * Get the operation id
     *
     * @return the operation id
     */
    public String getOperationId() {
        return operationId;
    }

    /**
     * Set the operation id
     *
     * @param operationId
     */
    void setOperationId(String operationId) {
        this.operationId = operationId;
    }

    /**
     * Get the object id
     *
     * @return the object id
     */
    public String getObjectId() {
        return objectId;
    }

    /**
     * Set the object id
     *
     * @param objectId
     */
    void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    /**
     * @return operations enum object
     * @deprecated Get the object operation enum.
     */
    @Deprecated
    public OperationsEnum getOperation() {
        return operation;
    }

    /**
     * Set the object operation
     *
     * @param operation
     * @deprecated Set the object operation.
     */
    @Deprecated
    void setOperation(OperationsEnum operation) {
        this.operation = operation;
    }

    /**
     * 
     * @return the populated service output wrapper
     */
    public ServiceOutputWrapper getServiceOutputWrapper() {
        return serviceOutputWrapper;
    }

    /**
     * 
     * @param serviceOutputWrapper
     *            set the service output
     */
    void setServiceOutputWrapper(ServiceOutputWrapper serviceOutputWrapper) {
        this.serviceOutputWrapper = serviceOutputWrapper;
    }

    /**
     * Get the Service Version
     * 
     * @return version of the service
     */
    public String getVersion() {
        return version;
    }

    /**
     * Set the service version
     * 
     * @param version
     */
    void setVersion(String version) {
        this.version = version;
    }

    /**
     * Only the ids and version are printed; the deprecated operation enum and the output wrapper
     * are left out.
     */
    @Override
    public String toString() {
        return String.format("OperationData[ServiceId=%s, Version=%s, ObjectId=%s, OperationId=%s]", serviceId, version,
                objectId, operationId);
    }

}
