package com.solvavo.middleware.api;

import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.AppRegistryException;

/**
 * ServicesManager Class is the starting point for the User code to build our service data (metadata) corresponding service data
 * and operation data  
 *
 */
public class ServicesManager {
	/**
	 * Shared with every OperationDataBuilder this manager creates.
	 */
	private AppCache appCache;
	private OperationData operationData;
	
	public ServicesManager(AppCache appCache, OperationData operationData) {
		this.appCache = appCache;
		this.operationData = operationData;
	}
	/**
	 * @return the OperationData this manager was created with
	 */
	public OperationData getOperationData() throws AppRegistryException{
		return operationData;
	}
	
	/**
	 * Method is an instance creator for OperationDataBuilder and it contains an attribute AppCache which might be passed to the validator  
	 * @return the OperationDataBuilder object
	 */
	public OperationDataBuilder getOperationDataBuilder() {
		return new OperationDataBuilder(appCache);
	}

	/**
	 * ServiceRequestBuilder for method builds will return a corresponding wrapper class
	 * @param serviceDataObject
	 * it is the result of the class OperationData from the method build or getOperationData
	 * @return  ServiceRequestBuilder 
	 */
	public ServiceRequestBuilder getRequestBuilder(OperationData serviceDataObject) {
		return new ServiceRequestBuilder(serviceDataObject);
	}
	/*
	 * Returns a new ConfigurableParametersHelper for reading the server and
	 * client app properties.
	 */
	public ConfigurableParametersHelper getConfigurableParametersHelper(){
		return new ConfigurableParametersHelper();
	}
	
}
