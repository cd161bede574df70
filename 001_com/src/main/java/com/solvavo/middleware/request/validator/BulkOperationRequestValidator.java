/*
 * Makes sure a bulk object request names an object that appears in the application's operation
 * mappings, before any per-operation checks that subclasses add.
 */
package com.solvavo.middleware.request.validator;

import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class BulkOperationRequestValidator extends ObjectServiceRequestValidator {
	private static final Logger logger = Logger.getLogger(BulkOperationRequestValidator.class);
	
	@Override
	protected void validateObjects(String objectId, String operationId, ApplicationMetadata appMetadata)
			throws AppRegistryException {
		// StringUtils.isBlank treats null, empty and whitespace-only ids alike, so all three raise
		// 14039.
		if(StringUtils.isBlank(objectId)) {
			String errorCode = "14039";
	    	String errorMessage = AppRegistryException.getErrorMessageForKey("object_id_not_found");
			throw new AppRegistryException(errorCode, errorMessage);
		}
		// With null metadata the lookup is skipped, so only the blank-id rule applies.
		if (appMetadata != null && !appMetadata.getOperatonMapingsMap().containsKey(objectId)) {
			logger.error(String.format("Object service not with object id : %s", objectId));
			String errorMessage = AppRegistryException.getErrorMessageForKey("no_object_exists_with_id");
			String errorCode = "14040";
			throw new AppRegistryException(errorCode, errorMessage);
		}
		logger.debug("requested objectId: " + objectId);                
	}
}
