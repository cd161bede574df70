/*
 * Shared checks and error helpers for request validators. validateAppId first requires an app id
 * on the request's AppVersion, then requires app metadata. A failed check ends in one of the
 * protected throw helpers. Each helper throws an AppRegistryException with a fixed Opstatus.
 * Subclasses override these helpers to report their own status codes for the same checks.
 */
package com.solvavo.middleware.request.validator;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.request.builder.RequestContext;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractRequestValidator implements RequestValidator {

    private static final Logger LOGGER = LogManager.getLogger(AbstractRequestValidator.class);

    /**
     * Both checks stop at the first failure, because each throw helper shown here and in
     * ObjectServiceRequestValidator always throws.
     */
    protected void validateAppId(RequestContext requestContext) throws AppRegistryException {

        AppVersion appVersion = requestContext.getAppVersion();

        if (appVersion.getAppId() == null) {
            LOGGER.error("Application not found with app version: {}", appVersion);
            throwAppIdNotFoundError();
        }
        // Any AppRegistryException raised inside this block is logged and replaced by the
        // version-or-id error. This includes one thrown by the metadata lookup itself.
        try {
            if (requestContext.getAppMetadata() == null) {
                LOGGER.error("App Metadata not found with app version : {}", appVersion);
                throwAppIdOrVersionNotExistsError(requestContext);
            }
        } catch (AppRegistryException e) {
            LOGGER.error("Error while trying to instantiate object def", e);
            throwAppIdOrVersionNotExistsError(requestContext);
        }
    }

    /**
     * Picks the error from the requested version string and the version string reported by
     * getApplicationAvailableHigherVersion for the app id.
     */
    protected void throwAppIdOrVersionNotExistsError(RequestContext validatorContext) throws AppRegistryException {
        String availableAPIVersion = MiddlewareUtils.getApplicationAvailableHigherVersion(
                validatorContext.getAppCache(), validatorContext.getAppId());

        // For example, requested "2.0" with a non-blank available version gives the
        // version-not-found error. A blank requested version, or a blank available version, gives
        // the app-not-found error.
        if (!StringUtils.isBlank(validatorContext.getRequestedAppVersion()) && !StringUtils.isBlank(availableAPIVersion)) {
            throwAppIdNotFoundWithGivenVersion();
        } else {
            throwAppNotFoundWithGivenId();
        }
    }

    protected void throwServiceNotFoundWithIdError(String serviceId) throws AppRegistryException {
        LOGGER.error("Service with service ID '{}' does not exist", serviceId);
        throw new AppRegistryException(Opstatus.PROCESSOR_SERVICEID_MISSING);
    }

    /**
     * In this class this status matches the one thrown by throwAppIdNotFoundError.
     */
    protected void throwServiceIdIsNullOrEmpty() throws AppRegistryException {
        throw new AppRegistryException(Opstatus.CONTROLLER_MANDATORY_PARAMS_MISSING);
    }

    protected void throwAppIdNotFoundWithGivenVersion() throws AppRegistryException {
        throw new AppRegistryException(Opstatus.APP_REG_APP_VERSION_NOT_FOUND);
    }

    protected void throwAppNotFoundWithGivenId() throws AppRegistryException {
        throw new AppRegistryException(Opstatus.PROCESSOR_APPID_MISSING);
    }

    protected void throwAppIdNotFoundError() throws AppRegistryException {
        throw new AppRegistryException(Opstatus.CONTROLLER_MANDATORY_PARAMS_MISSING);
    }

    /**
     * This is the only helper that also sets an HTTP status: 405, method not allowed.
     */
    protected void throwMethodNotSupportedError() throws AppRegistryException {
        throw new AppRegistryException(HttpServletResponse.SC_METHOD_NOT_ALLOWED,
                Opstatus.APP_REG_HTTP_METHOD_NOT_SUPPORTED);
    }
}
