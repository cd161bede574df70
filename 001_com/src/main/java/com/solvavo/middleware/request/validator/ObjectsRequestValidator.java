/*
 * Adds operation-level checks on top of the bulk object check. The named operation must be mapped
 * for the object, and its mapping must name a service.
 */
package com.solvavo.middleware.request.validator;

import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.vo.Operationmapping;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ObjectsRequestValidator extends BulkOperationRequestValidator {
	private static final Logger LOGGER = Logger.getLogger(ObjectsRequestValidator.class);
	
	@Override
	protected void validateObjects(String objectId, String operationId, ApplicationMetadata appMetadata)
			throws AppRegistryException {
		// Runs first, so the object id is non-blank and, when metadata exists, known before the
		// operation lookup.
		super.validateObjects(objectId, operationId, appMetadata);
		// Unlike the parent check, this line needs appMetadata to be non-null. An operation id
		// missing from the object's mappings raises 14041.
		if(!appMetadata.getOperatonMapingByObjectId(objectId).containsKey(operationId)) {
			String errorMessage = AppRegistryException.getErrorMessageForKey("operation_not_found");
			String errorCode = "14041";
			LOGGER.error("Operation: " + operationId + " not found in given object: " + objectId);
			throw new AppRegistryException(errorCode, errorMessage);
		}
		// Map values are cast to Operationmapping. A blank serviceid raises 14042.
		String serviceId = ((Operationmapping) appMetadata.getOperatonMapingByObjectId(objectId).get(operationId))
				.getServiceid();
		if (StringUtils.isBlank(serviceId)) {
			String errorMessage = AppRegistryException.getErrorMessageForKey("service_not_configured_operation");
			String errorCode = "14042";
			LOGGER.error("Service: " + serviceId + " not found in given object: " + objectId);
			throw new AppRegistryException(errorCode, errorMessage);
		}
	}
	
}
