package com.solvavo.middleware.api;

import com.solvavo.middleware.registry.AppRegistryException;

/**
 * The generator of OperationData. This is primarily used in generating the OperationData internally.
 *
 */
public interface OperationDataBuilder {
	/**
	 * sets the name of the service.
	 * @param serviceId the name of the service. Example: DBObjectService.
	 * @return OperationDataBuilder
	 */
	public OperationDataBuilder withServiceId(String serviceId);
	
	/**
	 * sets the name of the operation corresponding to the service.
	 * @param operationId the name of the operation in the service. Example: CreateEmployee.
	 * @return OperationDataBuilder
	 */
	public OperationDataBuilder withOperationId(String operationId);

	/**
	 * Sets only applicable if the service is an object service. Else it is null or default value.
	 * @param objectId only applicable if it is an object service. Example: Customer.
	 * @return OperationDataBuilder
	 */
	public OperationDataBuilder withObjectId(String objectId);
	/**
	 * Sets only applicable to the object service. Else it is null or default value.
	 * 
	 * @deprecated The OperationsEnum does not cover all the http methods.
	 * @param operation only applicable if it is an object service. Example: OperationsEnum.DELETE.
	 * @return OperationDataBuilder
	 */
	@Deprecated
	public OperationDataBuilder withOperation(OperationsEnum operation);
	/**
	 * Sets the version of the service. It could be version 1.0, 2.0 etc or version:xyz or "" when no version needed or null when no versioning is enabled.
	 * @param version the version of the service. Example: "version".
	 * @return OperationDataBuilder
	 */
	public OperationDataBuilder withVersion(String version);

	/**
	 * Sets the version of the service. It could be version 1.0, 2.0 etc or version:xyz or "" when no version needed or null when no versioning is enabled.
	 * @param version the version of the service. Example: "version".
	 * @return OperationDataBuilder
	 * @deprecated Use {@link #withVersion(String)}.
	 */
	@Deprecated
	public OperationDataBuilder withVerison(String version);
	
	/**
	 * @return version of the service
	 */
	public String getVersion();
	
	/**
	 * @return HTTP method in use
	 */
	public String getHttpMethod();
	
	/**
	 * @return version of the service
	 * @deprecated Use {@link #getVersion()}.
	 */
	@Deprecated
	public String getVerison();
	
	/**
	 * Builds OperationData. This may throw AppRegistryException while getting details from App Registry.
	 * @return OperationData
	 */
	public OperationData build() throws AppRegistryException;
	
	/**
	 * builds OperationData. Common exceptions are there in the log as warning. Even if there is a warning a OperationData object would be returned.
	 * However that object could have some information missing.
	 * @return OperationData
	 */
	public OperationData buildQuietly();
}
