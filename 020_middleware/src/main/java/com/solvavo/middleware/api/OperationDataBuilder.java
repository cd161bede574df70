package com.solvavo.middleware.api;

import com.solvavo.middleware.registry.AppRegistryException;

/**
 * OperationDataBuilder Interface
 *
 */
public interface OperationDataBuilder {
    
    /**
     * 
     * @param serviceId
     *            the service identifier
     * @return the OperationDataBuilder instance
     */
    OperationDataBuilder withServiceId(String serviceId);
    
    /**
     * 
     * @param operationId
     *            the operation identifier
     * @return the OperationDataBuilder instance
     */
    OperationDataBuilder withOperationId(String operationId);
    
    /**
     * 
     * @param objectId
     *            the object identifier
     * @return the OperationDataBuilder instance
     */
    OperationDataBuilder withObjectId(String objectId);
    
    /**
     * 
     * @deprecated
     * @param operationsEnum
     *            the operation enum
     * @return the OperationDataBuilder instance
     */
    @Deprecated
    OperationDataBuilder withOperation(OperationsEnum operationsEnum);
    
    /**
     * 
     * @param version
     *            the service version
     * @return the OperationDataBuilder instance
     */
    OperationDataBuilder withVersion(String version);
    
    /**
     * @deprecated Use {@link OperationDataBuilder#withVersion(String)} instead
     * @param version
     *            the service version
     * @return the OperationDataBuilder instance
     */
    @Deprecated
    OperationDataBuilder withVerison(String version);
    
    /**
     * 
     * @return the service version
     */
    String getVersion();
    
    /**
     * @deprecated Use {@link OperationDataBuilder#getVersion()} instead
     * @return the service version
     */
    @Deprecated
    String getVerison();
    
    /**
     * @return the operation data object
     */
    OperationData build() throws AppRegistryException;
    
    /**
     * @return the operation data object
     */
    OperationData buildQuietly();
}
