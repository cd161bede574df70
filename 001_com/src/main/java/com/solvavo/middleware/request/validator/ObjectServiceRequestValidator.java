/*
 * Validates requests aimed at an object service. The shared app-id check runs first, then
 * validateObjects, a hook that does nothing here and that subclasses override. The three
 * overridden error factories replace the shared codes with object-service codes (14043, 14044,
 * 10108). Because validateAppId calls them through the instance, these codes also apply to
 * BulkOperationRequestValidator and ObjectsRequestValidator.
 */
package com.solvavo.middleware.request.validator;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.request.builder.RequestContext;

import org.apache.log4j.Logger;

public class ObjectServiceRequestValidator extends AbstractRequestValidator {
	private static final Logger logger = Logger.getLogger(ObjectServiceRequestValidator.class);

	@Override
	public void validateRequest(RequestContext requestContext) throws AppRegistryException {
		AppVersion appVersion = requestContext.getAppVersion();
		String objectId = requestContext.getObjectId();
		// The default operation from the context becomes the operation id passed to
		// validateObjects.
		String operationId = requestContext.getDefaultOperation();
		validateAppId(requestContext);
		// Logs only after validateAppId returns, so appVersion is known to carry a non-null app id
		// here.
		logger.debug("requested appId: " + appVersion.getAppId() + ", requested appVersion: " + appVersion.getVersion());
		validateObjects(objectId, operationId, requestContext.getAppMetadata());

	}

	// No object level validation by default; subclasses override this.
	protected void validateObjects(String objectId, String operationId, ApplicationMetadata appMetadata)
			throws AppRegistryException {

	}

	@Override
	protected void throwAppIdNotfoundError() throws AppRegistryException {
		String errorCode = "14043";
		String errorMessage = AppRegistryException.getErrorMessageForKey("object_service_not_found");
		throw new AppRegistryException(errorCode, errorMessage);

	}

	@Override
	protected void throwAppNotFoundWithGivenId() throws AppRegistryException {
		String errorCode = "14044";
		String errorMessage = AppRegistryException.getErrorMessageForKey("object_service_not_exists");
		throw new AppRegistryException(errorCode, errorMessage);

	}

	@Override
	protected void throwAppIdNotFoundWithGivenVersion() throws AppRegistryException {
		String errorCode = "10108";
		String errorMessage = AppRegistryException.getErrorMessageForKey("object_service_not_exists_given_id");
		throw new AppRegistryException(errorCode, errorMessage);

	}

}
