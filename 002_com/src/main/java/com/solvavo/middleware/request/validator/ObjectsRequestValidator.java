/*
 * Adds operation checks on top of the bulk validator's object checks. The operation must be mapped
 * for the object, and its mapping must name a non-blank service id.
 */
package com.solvavo.middleware.request.validator;

import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;

import org.apache.commons.lang.StringUtils;

public class ObjectsRequestValidator extends BulkOperationRequestValidator {
    @Override
    protected void validateObjects(String objectId, String operationId, ApplicationMetadata appMetadata)
            throws AppRegistryException {
        super.validateObjects(objectId, operationId, appMetadata);

        // This check dereferences appMetadata directly, so it expects metadata to be present even
        // where the parent check would skip.
        if(!appMetadata.getOperatonMapingByObjectId(objectId).containsKey(operationId)) {
            throw new AppRegistryException(Opstatus.APP_REG_OPERATION_NOT_FOUND);
        }

        String serviceId = appMetadata.getOperatonMapingByObjectId(objectId).get(operationId).getServiceid();
        if(StringUtils.isBlank(serviceId)) {
            // The operation id is passed as the argument of the error.
            throw new AppRegistryException(Opstatus.APP_REG_SERVICE_NOT_CONFIGURED_FOR_OPERATION, new Object[] {operationId});
        }
    }
}
