/*
 * Validates an object-service request against the application registry and the application's
 * object-to-operation mappings, then writes the mapped service id back into the request. It first
 * resolves the application through the inherited validateAppId, whose not-found paths call the
 * three helpers overridden here, so application failures surface with object-service error codes.
 * The object id, the object's presence in the metadata, the operation's presence and a non-blank
 * service id are then checked in that order. Metadata requests stop before the operation lookup
 * and never get a service id set.
 */
package com.solvavo.middleware.request.validator;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.impl.ApplicationHelper;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.vo.Application;
import com.solvavo.middleware.request.parser.RequestData;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ObjectServiceRequestValidator extends AbstractRequestValidator {

	private final static Logger logger = Logger
			.getLogger(ObjectServiceRequestValidator.class);

	/**
	 * Validates the object and operation of the request and sets the service id mapped to them.
	 * 
	 * @param requestData
	 * @throws AppRegistryException
	 */
	@Override
	public void validateRequestAndSetServiceId(RequestData requestData) throws AppRegistryException {

		AppVersion appVersion = requestData.getAppVersion();
		String objectId = requestData.getObjectId();
		String operationId = requestData.getOperationId();
		// validateAppId throws when the app id is missing, the registry lookup fails or no
		// application is found, so application is non-null from here on.
		Application application = validateAppId(requestData);

		logger.debug("requested appId: " + appVersion.getAppId()
				+ ", requested appVersion: " + appVersion.getVersion());

		// A blank object id is accepted only for metadata requests, which return here with no
		// service id set; any other request fails with 14039.
		if (StringUtils.isBlank(objectId)) {
			if (requestData.isMetadataRequest()) {
				return;
			} else {
				String errorCode = "14039";
				String errorMessage = AppRegistryException.getErrorMessageForKey("object_id_not_found");
				throw new AppRegistryException(
						errorCode,
						errorMessage);
				}
		}

		ApplicationMetadata appMetadata = ApplicationHelper
				.getAppMetadata(application);

		// With no metadata the object check is skipped for metadata requests only; other
		// requests are rejected as having no such object.
		if (appMetadata != null || !requestData.isMetadataRequest()) {
			// A non-metadata request with null metadata fails here with 14040, which keeps
			// appMetadata non-null for the operation lookup below. A metadata request still fails
			// when metadata exists but has no mapping for the object id.
			if (appMetadata == null || !appMetadata.getOperatonMapingsMap().containsKey(objectId)) {
				String errorMessage = AppRegistryException.getErrorMessageForKey("no_object_exists_with_id");
				String errorCode = "14040";
				throw new AppRegistryException(
						errorCode,
						errorMessage);
			}
		}

		logger.debug("requested objectId: " + requestData.getObjectId());

		// Metadata requests for an application with no metadata skip object validation entirely
		// and leave here without a service id.
		if (!requestData.isMetadataRequest()) {
			if (!appMetadata.getOperatonMapingByObjectId(objectId)
					.containsKey(operationId)) {
				String errorMessage = AppRegistryException
						.getErrorMessageForKey("operation_not_found");
				String errorCode = "14041";
				throw new AppRegistryException(errorCode, errorMessage);
			}

			logger.debug("requested operationId: " + requestData.getOperationId());

			// The operation is known to exist, but it may map to a blank value, which is reported
			// as 14042 rather than as a missing operation.
			String serviceId = (String) appMetadata.getOperatonMapingByObjectId(
					objectId).get(operationId);
			if (StringUtils.isBlank(serviceId)) {
				String errorMessage = AppRegistryException
						.getErrorMessageForKey("service_not_configured_operation");
				String errorCode = "14042";
				throw new AppRegistryException(errorCode, errorMessage);
			}
			requestData.setServiceId(serviceId);
			logger.debug("requested serviceId: " + requestData.getServiceId());
		}
	}

	/**
	 * Replaces the base 5002 error that validateAppId raises when the request has no app id.
	 */
	@Override
	protected void throwAppIdNotfoundError() throws AppRegistryException {
		String errorCode = "14043";
		String errorMessage = AppRegistryException
				.getErrorMessageForKey("object_service_not_found");
		throw new AppRegistryException(errorCode, errorMessage);
	}

	/**
	 * Chosen by throwAppIdOrVersionNotExistsError when no version was requested or no higher
	 * version is reported for the app id.
	 */
	@Override
	protected void throwAppNotFoundWithGivenId() throws AppRegistryException {
		String errorCode = "14044";
		String errorMessage = AppRegistryException
				.getErrorMessageForKey("object_service_not_exists");
		throw new AppRegistryException(errorCode, errorMessage);
	}

	/**
	 * Chosen by throwAppIdOrVersionNotExistsError when a version was requested and MiddlewareUtils
	 * reports a non-blank higher version for the app id.
	 */
	@Override
	protected void throwAppIdNotFoundWithGivenVersion()
			throws AppRegistryException {
		String errorCode = "10108";
		String errorMessage = AppRegistryException
				.getErrorMessageForKey("object_service_not_exists_given_id");
		throw new AppRegistryException(errorCode, errorMessage);
	}
}
