package com.solvavo.middleware.request.validator;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.IKonyAppRegistryRead;
import com.solvavo.middleware.registry.vo.Application;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.request.parser.RequestData;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Base for request validators; the throw helpers are protected so subclasses can swap error codes
 * and messages while keeping the same check order.
 */
public abstract class AbstractRequestValidator implements RequestValidator {

	private final static Logger LOGGER = Logger.getLogger(AbstractRequestValidator.class);
	
	/**
	 * Checks that the request carries a service id and that the service exists.
	 *
	 * @param requestData
	 * @return the validated service id
	 * @throws AppRegistryException 
	 */
	protected String validateServiceId(RequestData requestData) throws AppRegistryException {
		Service service;
		String serviceId = requestData.getServiceId();

		// The throw helpers always throw, so control only reaches the registry lookup with a
		// non-blank id.
		if(StringUtils.isBlank(serviceId)) {
			throwServiceIdNotFoundError();
		}
		
		// The lookup is scoped to the request's app version, so a service id known in one version
		// fails for another.
		service = IKonyAppRegistryRead.InstanceManager.getInstance().getService(requestData.getAppVersion(), serviceId);
		if(service == null) {
			throwServiceNotFoundWithIdError();	
        }
		return serviceId;
	}

	/**
	 * Checks that the request carries an app id and that the application exists.
	 *
	 * @param requestData
	 * @return the application found in the registry
	 * @throws AppRegistryException 
	 */
	protected Application validateAppId(RequestData requestData)
			throws AppRegistryException {
		AppVersion appVersion = requestData.getAppVersion();
		// Only null is rejected here; an empty app id falls through to the registry lookup and
		// fails there.
		if (appVersion.getAppId() == null) {
			throwAppIdNotfoundError();
		}

		Application application = null;
		try {
			application = IKonyAppRegistryRead.InstanceManager.getInstance()
					.getApplication(appVersion);
			// This throw lands in the catch below, is logged as a registry error and rethrown
			// through the same helper, so the caller sees one error either way.
			if (application == null) {
				throwAppIdOrVersionNotExistsError(requestData, appVersion);
			}
		} catch (AppRegistryException e) {
			LOGGER.error("Error while trying to instantiate object def", e);
			throwAppIdOrVersionNotExistsError(requestData, appVersion);
		}
		return application;
	}

	/**
	 * Throws the version-specific error when a version was requested and a higher one is available,
	 * otherwise the generic not-found error.
	 *
	 * @param requestData
	 * @param appVersion
	 * @throws AppRegistryException
	 */
	protected void throwAppIdOrVersionNotExistsError(RequestData requestData, AppVersion appVersion) throws AppRegistryException {
		// The version-specific error needs both a version in the request and some higher version
		// of the app; otherwise the generic not-found error is used.
		if ((!StringUtils.isBlank(requestData.getRequestedAppVersion())) && (!StringUtils.isBlank(MiddlewareUtils.getApplicationAvailableHigherVersion(appVersion.getAppId())))) {
			throwAppIdNotFoundWithGivenVersion();
		}else { 
			throwAppNotFoundWithGivenId();
		}
	}

	protected void throwServiceNotFoundWithIdError() throws AppRegistryException {
		String errorMessage = AppRegistryException.getErrorMessageForKey("no_service_exists_withid");
		String errorCode = "10102";
		// This constructor takes code then message, as in the app helpers below.
		throw new AppRegistryException(
				errorCode,
				errorMessage);
	}

	protected void throwServiceIdNotFoundError() throws AppRegistryException {
		String errorMessage = AppRegistryException.getErrorMessageForKey("app_id_service_id_not_found");
		String errorCode = "14016";
		throw new AppRegistryException(
				errorCode,
				errorMessage);
	}

	protected void throwAppIdNotFoundWithGivenVersion() throws AppRegistryException {
		String errorCode = "10107";
		String errorMessage = AppRegistryException.getErrorMessageForKey("no_app_exists_withid_version");
		throw new AppRegistryException(
				errorCode,
				errorMessage);
	}

	protected void throwAppNotFoundWithGivenId() throws AppRegistryException {
		String errorCode = "10101";
		String errorMessage = AppRegistryException.getErrorMessageForKey("no_app_exists_withid");
		throw new AppRegistryException(
				errorCode,
				errorMessage);
	}

	protected void throwAppIdNotfoundError() throws AppRegistryException {
		String errorCode = "5002";
		String errorMessage = AppRegistryException.getErrorMessageForKey("app_id_service_id_not_found");
		throw new AppRegistryException(
				errorCode,
				errorMessage);
	}
}
