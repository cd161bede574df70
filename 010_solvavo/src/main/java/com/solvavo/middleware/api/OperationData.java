package com.solvavo.middleware.api;

/**
 * The operation data is an immutable object and set by framework. A user defined OperationAuthorizer uses this information to authorize each request.
 * User can contain information for single operation or operation for a method of object service that matches with regular expression for list of operations.
 */
public class OperationData {
	/**
	 * Setters are package-private, so only code in this package can fill these fields; other code
	 * can only read them.
	 */
	private String serviceId;
	private String operationId;
	private String objectId;
	private OperationsEnum operation;
	private String version;
	private String httpMethod;
	private OperationSecurityLevel securityLevel;
	private ServiceOutputWrapper serviceOutputWrapper;
	private String parentServiceName;
	
	public String getServiceId() {
		return serviceId;
	}
	void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}
	public String getOperationId() {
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
	/**
	 * @deprecated Use getHttpMethod() instead.
	 * 
	 * @return OperationsEnum
	 */
	@Deprecated
	public OperationsEnum getOperation() {
		// This field is separate from httpMethod. Setting one does not update the other.
		return operation;
	}
	/**
	 * @deprecated Use setHttpMethod() instead.
	 * 
	 * @param operation
	 */
	@Deprecated
	void setOperation(OperationsEnum operation) {
		this.operation = operation;
	}
	public String getVersion() {
		return version;
	}
	void setVersion(String version) {
		this.version = version;
	}
	public String getHttpMethod() {
		return httpMethod;
	}
	void setHttpMethod(String httpMethod) {
		this.httpMethod = httpMethod;
	}
	public OperationSecurityLevel getSecurityLevel() {
		return securityLevel;
	}
	void setSecurityLevel(OperationSecurityLevel securityLevel) {
		this.securityLevel = securityLevel;
	}
	public String getParentServiceName() {
		return parentServiceName;
	}
	void setParentServiceName(String parentServiceName) {
		this.parentServiceName = parentServiceName;
	}
	
	/**
	 * The security behavior of this
	 * operation. This object is populated from the service and operation definitions and is immutable.
	 * {@link ServiceOutputWrapper}
	 * @return ServiceOutputWrapper
	 */
	public ServiceOutputWrapper getServiceOutputWrapper() {
		return serviceOutputWrapper;
	}
	void setServiceOutputWrapper(ServiceOutputWrapper serviceOutputWrapper) {
		this.serviceOutputWrapper = serviceOutputWrapper;
	}
	@Override
	public String toString() {
		// Only the identifying fields are printed. The HTTP method, security level, parent service
		// and output wrapper are left out.
		return String.format("OperationData[ServiceId=%s, Version=%s, ObjectId=%s, OperationId=%s]", serviceId, version,
				objectId, operationId);
	}

}
