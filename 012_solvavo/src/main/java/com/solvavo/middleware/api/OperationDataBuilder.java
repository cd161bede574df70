package com.solvavo.middleware.api;

import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.request.builder.RequestContext;
import com.solvavo.middleware.request.validator.IntegrationRequestValidator;
import com.solvavo.middleware.request.validator.ObjectServiceRequestValidator;

/**
 * The Builder Class OperationDataBuilder to construct and get service metadata
 * for the given service and operation
 * 
 */
public class OperationDataBuilder {
	private AppCache appCache;

	private String serviceId = null;
	private String version = "1.0"; // default api version
	private String operationId = null;
	private String objectId = null;
	private OperationEnum operation = null;
	/**
	 * Stays false until withObjectId gets a non-null id, which picks the branch build() validates
	 * through.
	 */
	private Boolean isObjectService = false; // by default we are working with
												// integration service
												// operations.

	public OperationDataBuilder(AppCache appCache) {
		this.appCache = appCache;
	}

	/**
	 * Specify the service to access.
	 * 
	 * @param serviceId
	 *            is the unique identifier of the service in your application
	 *            solution. This is the identifier of the service that you
	 *            configured when creating the solution.
	 * @return
	 */
	public OperationDataBuilder withServiceId(String serviceId) {
		this.serviceId = serviceId;
		return this;
	}

	/**
	 * Specify the operation to act on.
	 * 
	 * @param operationId
	 *            is the unique identifier of the operation in your application
	 *            solution. This is the identifier of the operation that you
	 *            configured when creating the solution.
	 * @return
	 */
	public OperationDataBuilder withOperationId(String operationId) {
		this.operationId = operationId;
		return this;
	}

	/**
	 * Specify the object id to be accessed for an object service.
	 * This is used only for the case of Object service 
	 * @param objectId is the unique identifier of the object(Object service) in your application solution.
	 * @return
	 */
	public OperationDataBuilder withObjectId(String objectId) {
		this.objectId = objectId;
		// A later call with null switches back to integration-service handling.
		this.isObjectService =(this.objectId!= null);
		return this;
	}

	/**
	 * Specify the default operation to read the configured metadata/meta file.
	 * @param operation is the enum defined in the class OperationEnum
	 * @return
	 */
	public OperationDataBuilder withOperation(OperationEnum operation) {
		this.operation = operation;
		return this;
	}

	/**
	 * @return the API version of the solution.
	 */
	public String getVerison() {
		return version;
	}

	/**
	 * Specify the application version.
	 * @param appVerison
	 * @return
	 */
	public OperationDataBuilder withVerison(String appVerison) {
		this.version = appVerison;
		return this;
	}
	
	/**
	 * Builds a fresh context on each call, so build() validates one instance and reads metadata
	 * from another.
	 */
	private RequestContext getRequestContext(){
		RequestContext requestContext = new RequestContext();
		// The service id goes into the app id slot and the operation id into the service id slot
		// of the context.
		requestContext.setAppId(serviceId);
		requestContext.setServiceId(operationId);
		requestContext.setApiVersion(version);
		requestContext.setObjectId(objectId);
		requestContext.setDefaultOperation(operation);
		requestContext.setAppCache(appCache);
		return requestContext;
	}
	
	

	/**
	 * Method build() has the result object OperationData, which for integration
	 * services also carries the wrapper for the ServiceOutput object
	 * corresponding to the service metadata.
	 * 
	 * @return
	 * @throws AppRegistryException
	 */
	public OperationData build() throws AppRegistryException {
		OperationData serviceDataObject = new OperationData();
		serviceDataObject.setServiceId(serviceId);
		serviceDataObject.setOperationId(operationId);
		serviceDataObject.setObjectId(objectId);
		serviceDataObject.setOperation(operation);
		serviceDataObject.setVersion(version);
		if (!isObjectService) { // for integration services
			new IntegrationRequestValidator().validateRequest(getRequestContext());
			// For integration services the output wrapper comes from the metadata of operationId;
			// object services get no wrapper.
			ServiceOutputWrapper serviceOutputWrapper = new ServiceOutputWrapper(getRequestContext()
					.getAppMetadata().getServiceMetadata(operationId)
					.getService().getServiceOutput());
			serviceDataObject.setServiceOutputWrapper(serviceOutputWrapper);
		} else {
			new ObjectServiceRequestValidator().validateRequest(getRequestContext());
		}
		
		return serviceDataObject;
	}
}
