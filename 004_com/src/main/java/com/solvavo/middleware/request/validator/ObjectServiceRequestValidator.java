/*
 * Validates object-service requests and reports app-level failures with object-service status
 * codes. validateRequest runs the shared app id check, logs the requested app, then passes object
 * id, default operation and metadata to validateObjects. validateObjects does nothing here and is
 * overridden by subclasses such as the bulk validator. Three base error helpers are replaced so
 * missing or unknown apps and versions get object-service status codes. postValidation takes the
 * security level from the app's metadataSecurity config param when present, and sets the metadata
 * logical URL.
 */
package com.solvavo.middleware.request.validator;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.mbaas.MBAASLogicalUrlEnum;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.vo.ConfigParam;
import com.solvavo.middleware.request.builder.RequestContext;

import javax.servlet.http.HttpServletRequest;

public class ObjectServiceRequestValidator extends AbstractRequestValidator {

    private static final Logger LOGGER = Logger
            .getLogger(ObjectServiceRequestValidator.class);

    @Override
    public void validateRequest(RequestContext requestContext)
            throws AppRegistryException {

        // These values are read before validateAppId only for logging; like validateAppId, this
        // assumes the context's app version is non-null.
        AppVersion appVersion = requestContext.getAppVersion();
        String objectId = requestContext.getObjectId();
        String operationId = requestContext.getDefaultOperation();

        validateAppId(requestContext);
        LOGGER.D().debugLog(Logger.T,
                "requested appId: {}, requested appVersion: {}", new Object[]{appVersion.getAppId(), appVersion.getVersion()});

        validateObjects(objectId, operationId, requestContext.getAppMetadata());

    }

    // No object checks by default; subclasses override as needed.
    protected void validateObjects(String objectId, String operationId,
            ApplicationMetadata appMetadata) throws AppRegistryException {

    }

    /**
     * Reached from validateAppId when the app version carries no app id.
     */
    @Override
    protected void throwAppIdNotFoundError() throws AppRegistryException {
        throw new AppRegistryException(
                Opstatus.APP_REG_OBJECT_SERVICE_ID_MISSING_IN_REQUEST,
                new Object[]{});
    }

    /**
     * Reached through throwAppIdOrVersionNotExistsError when no specific version was requested or
     * none is cached for the app.
     */
    @Override
    protected void throwAppNotFoundWithGivenId() throws AppRegistryException {
        throw new AppRegistryException(Opstatus.APP_REG_OBJECT_SERVICE_NOT_FOUND,
                new Object[]{});
    }

    /**
     * Reached through throwAppIdOrVersionNotExistsError when a version was requested and the cache
     * knows some version of the app.
     */
    @Override
    protected void throwAppIdNotFoundWithGivenVersion()
            throws AppRegistryException {
        throw new AppRegistryException(
                Opstatus.APP_REG_OBJECT_SERVICE_VERSION_NOT_FOUND, new Object[]{});
    }

    @Override
    public void postValidation(HttpServletRequest request,
            RequestContext requestContext) throws AppRegistryException {

        ApplicationMetadata appMetadata = requestContext.getAppMetadata();
        ConfigParam configParam = appMetadata
                .getConfigParamByParamName("metadataSecurity");
        // Without the metadataSecurity param, the security level keeps whatever value the context
        // already held.
        if (configParam != null) {
            requestContext.setSecurityLevel(configParam.getValue());
        }
        requestContext
                .setLogicalUrl(MBAASLogicalUrlEnum.METADATA_LOGICAL_USER_URL);
    }

}
