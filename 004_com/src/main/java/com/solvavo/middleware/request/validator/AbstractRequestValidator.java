/*
 * Validates a request's app against the app registry and turns each failure into an
 * AppRegistryException with a specific Opstatus. validateAppId checks the app id carried in the
 * request context's app version, then checks that app metadata can be found. Each protected helper
 * here ends by throwing. Subclasses call validateAppId from their own validateRequest, and may
 * override the helpers to report different status codes for the same failure. To choose between a
 * version error and an app error, the code asks the service version cache for the highest version
 * known for the app id.
 */
package com.solvavo.middleware.request.validator;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.request.builder.RequestContext;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractRequestValidator implements RequestValidator {

    private static final Logger LOGGER = Logger
            .getLogger(AbstractRequestValidator.class);

    protected void validateAppId(RequestContext validatorContext)
            throws AppRegistryException {

        AppVersion appVersion = validatorContext.getAppVersion();
        // A null app id is reported before metadata is looked up, because the helper throws and
        // the metadata check below never runs.
        if (appVersion.getAppId() == null) {
            LOGGER.E().errorLog(Logger.T, "Application not found with app version: {}",
                    new Object[]{appVersion});
            throwAppIdNotFoundError();
        }

        // getAppMetadata may itself throw AppRegistryException; the catch logs it and maps it to
        // the same not-exists error used for null metadata. The exception thrown by the
        // null-metadata branch also lands in this catch, which throws the error again after
        // logging.
        try {
            if (validatorContext.getAppMetadata() == null) {
                LOGGER.E().errorLog(Logger.T,
                        "App Metadata not found with app version : {}",
                        new Object[]{appVersion});
                throwAppIdOrVersionNotExistsError(validatorContext);
            }
        } catch (AppRegistryException e) {
            LOGGER.E().errorLog(Logger.T, "Error while trying to instantiate object def", e);
            throwAppIdOrVersionNotExistsError(validatorContext);
        }
    }

    /**
     * If the client asked for a specific version and the cache knows some version of this app, the
     * app exists but not at that version. For example, requested "2.0" with a cached highest
     * version gives the version-not-found error. A blank requested version, or no cached version,
     * gives the app-not-found error.
     */
    protected void throwAppIdOrVersionNotExistsError(RequestContext validatorContext) throws AppRegistryException{

        String availableAPIVersion = getApplicationAvailableHigherVersion(
                validatorContext.getAppCache(), validatorContext.getAppId());

        if (!(StringUtils.isBlank(validatorContext.getRequestedAppVersion())) && !(StringUtils.isBlank(availableAPIVersion))) {
            throwAppIdNotFoundWithGivenVersion();
        } else {
            throwAppNotFoundWithGivenId();
        }
    }
    
    protected void throwServiceNotFoundWithIdError(String serviceId)
            throws AppRegistryException {
        LOGGER.E().errorLog(Logger.T, "Service with service ID '{}' does not exist",
                new Object[]{serviceId});
        throw new AppRegistryException(Opstatus.PROCESSOR_SERVICEID_MISSING,
                new Object[]{});
    }
    
    /**
     * Uses the same mandatory-params status as a missing app id.
     */
    protected void throwServiceIdIsNullOrEmpty()
            throws AppRegistryException {
        throw new AppRegistryException(Opstatus.CONTROLLER_MANDATORY_PARAMS_MISSING,
                new Object[]{});
    }
    
    protected void throwAppIdNotFoundWithGivenVersion()
            throws AppRegistryException {
        throw new AppRegistryException(Opstatus.APP_REG_APP_VERSION_NOT_FOUND,
                new Object[]{});
    }

    protected void throwAppNotFoundWithGivenId()
            throws AppRegistryException {
        throw new AppRegistryException(Opstatus.PROCESSOR_APPID_MISSING,
                new Object[]{});
    }

    protected void throwAppIdNotFoundError()
            throws AppRegistryException {
        throw new AppRegistryException(
                Opstatus.CONTROLLER_MANDATORY_PARAMS_MISSING, new Object[]{});
    }

    /**
     * Besides the Opstatus, this passes HTTP 405 as the status code.
     */
    protected void throwMethodNotSupportedError()
            throws AppRegistryException {
        throw new AppRegistryException(HttpServletResponse.SC_METHOD_NOT_ALLOWED,
                Opstatus.APP_REG_HTTP_METHOD_NOT_SUPPORTED, new Object[]{});
    }
    
    /**
     * Returns null when the app id is blank or no cache is available, which makes the caller fall
     * back to the app-not-found error.
     */
    private static String getApplicationAvailableHigherVersion(AppCache appCache, String appId) {
        return StringUtils.isNotBlank(appId) && appCache!=null ? appCache.getServiceVersionCache().getHighestVersion(appId) : null;
    }

}
