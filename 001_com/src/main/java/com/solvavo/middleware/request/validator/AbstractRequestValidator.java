/*
 * Provides shared checks and error factories for request validators. validateAppId confirms that
 * the request's app version maps to an app id and to loaded application metadata. Each throw
 * method raises an AppRegistryException with a fixed error code and a message looked up by key.
 * Because these methods are protected and called through the instance, subclasses change the codes
 * reported for the same failures by overriding them. None of the throw methods returns normally,
 * so nothing after such a call runs.
 */
package com.solvavo.middleware.request.validator;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.request.builder.RequestContext;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.net.HttpURLConnection;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public abstract class AbstractRequestValidator implements RequestValidator {

	private static final Logger LOGGER = Logger.getLogger(AbstractRequestValidator.class);

    protected void validateAppId(RequestContext requestContext) throws AppRegistryException {
        // Requires a non-null AppVersion, because its app id is read without a check.
        AppVersion appVersion = requestContext.getAppVersion();
        if (appVersion.getAppId() == null) {
            // application id is not mapped to Application metadata
            LOGGER.error("Application not found with app version: " + appVersion);
            // Control leaves here with the exception, so the metadata check below runs only for a
            // known app id.
            throwAppIdNotfoundError();
        }

        // need to check Application availability case.
        try {
            // getAppMetadata may itself throw AppRegistryException. That exception, a null result,
            // and the exception raised inside this block all reach the catch, which logs them and
            // resolves the error again through throwAppIdOrVersionNotExistsError, so the caller
            // sees that method's exception.
            if (requestContext.getAppMetadata() == null) {
                LOGGER.error("App Metadata not found with app version : " + appVersion);
                // validation for upper version should be done here
                throwAppIdOrVersionNotExistsError(requestContext);
            }

        } catch (AppRegistryException e) {
            // Application is not available. throw error.
            LOGGER.error("Error while trying to instantiate object def", e);
            // validation for upper version should be done here
            throwAppIdOrVersionNotExistsError(requestContext);
        }
    }

    protected void throwAppIdOrVersionNotExistsError(RequestContext validatorContext) throws AppRegistryException {
        // Example: requested version "1.0" and a non-blank value returned here raise the
        // given-version error, 10107 by default. A blank requested version or a blank returned
        // value raises the plain not-found error, 10101 by default.
        String availableAPIVersion = MiddlewareUtils.getApplicationAvailableHigherVersion(validatorContext.getAppCache(),
                validatorContext.getAppId());
        if (!StringUtils.isBlank(validatorContext.getRequestedAppVersion()) && !StringUtils.isBlank(availableAPIVersion)) 
                throwAppIdNotFoundWithGivenVersion();
        else
            throwAppNotFoundWithGivenId();
    }
    
    protected void throwServiceNotFoundWithIdError() throws AppRegistryException {
        String errorMessage = AppRegistryException.getErrorMessageForKey("no_service_exists_withid");
        String errorCode = "10102";
        throw new AppRegistryException(errorCode, errorMessage);
    }

    protected void throwServiceIdNotFoundError() throws AppRegistryException {
        String errorMessage = AppRegistryException.getErrorMessageForKey("app_id_service_id_not_found");
        String errorCode = "14016";
        throw new AppRegistryException(errorCode, errorMessage);
    }
    
    protected void throwAppIdNotFoundWithGivenVersion() throws AppRegistryException {
        String errorCode = "10107";
        String errorMessage = AppRegistryException.getErrorMessageForKey("no_app_exists_withid_version");
        throw new AppRegistryException(errorCode, errorMessage);
    }
    
    protected void throwAppNotFoundWithGivenId() throws AppRegistryException {
        String errorCode = "10101";
        String errorMessage = AppRegistryException.getErrorMessageForKey("no_app_exists_withid");
        throw new AppRegistryException(errorCode, errorMessage);
    }
    
    protected void throwAppIdNotfoundError() throws AppRegistryException {
        String errorCode = "5002";
        String errorMessage = AppRegistryException.getErrorMessageForKey("app_id_service_id_not_found");
        throw new AppRegistryException(errorCode, errorMessage);
    }

    protected void throwMethodNotSupportedError() throws AppRegistryException {
        String errorMessage = AppRegistryException.getErrorMessageForKey("method_not_supported_for_service");
        String errorCode = "14047";
        // HTTP_BAD_METHOD is 405, passed as the status along with the code and message.
        throw new AppRegistryException(errorCode, errorMessage, HttpURLConnection.HTTP_BAD_METHOD);
    }
}
