/*
 * Base validation for object-service requests. validateRequest checks the app through
 * validateAppId and then calls the validateObjects hook. That hook does nothing here, and
 * subclasses fill it in. The three app error helpers are overridden, so the inherited app checks
 * report object-service status codes. postValidation takes the security level from the
 * metadataSecurity config param and always sets the metadata user logical URL.
 */
package com.solvavo.middleware.request.validator;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.mbaas.MBAASLogicalUrlEnum;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.vo.ConfigParam;
import com.solvavo.middleware.request.builder.RequestContext;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ObjectServiceRequestValidator extends AbstractRequestValidator {
    private static final Logger LOGGER = LogManager.getLogger(ObjectServiceRequestValidator.class);

    @Override
    public void validateRequest(RequestContext requestContext) throws AppRegistryException {

        // These values are read before validateAppId runs. The appVersion is logged only after
        // that check has passed.
        AppVersion appVersion = requestContext.getAppVersion();
        String objectId = requestContext.getObjectId();
        String operationId = requestContext.getDefaultOperation();

        validateAppId(requestContext);
        LOGGER.debug("requested appId: {}, requested appVersion: {}", appVersion.getAppId(), appVersion.getVersion());
        validateObjects(objectId, operationId, requestContext.getAppMetadata());
    }


    /**
     * This is an extension point. BulkOperationRequestValidator and ObjectsRequestValidator add
     * their object and operation checks here.
     */
    protected void validateObjects(String objectId, String operationId, ApplicationMetadata appMetadata) throws AppRegistryException {
        // nothing to process here currently
    }


    /**
     * validateAppId calls this when the app id is null.
     */
    @Override
    protected void throwAppIdNotFoundError() throws AppRegistryException {
        throw new AppRegistryException(Opstatus.APP_REG_OBJECT_SERVICE_ID_MISSING_IN_REQUEST);
    }

    @Override
    protected void throwAppNotFoundWithGivenId() throws AppRegistryException {
        throw new AppRegistryException(Opstatus.APP_REG_OBJECT_SERVICE_NOT_FOUND);
    }

    @Override
    protected void throwAppIdNotFoundWithGivenVersion() throws AppRegistryException {
        throw new AppRegistryException(Opstatus.APP_REG_OBJECT_SERVICE_VERSION_NOT_FOUND);
    }

    @Override
    public void postValidation(HttpServletRequest request, RequestContext requestContext) throws AppRegistryException {
        ApplicationMetadata appMetadata = requestContext.getAppMetadata();
        ConfigParam configParam = appMetadata.getConfigParamByParamName("metadataSecurity");
        // When the param is absent, the context keeps whatever security level it already had.
        if (configParam != null) {
            requestContext.setSecurityLevel(configParam.getValue());
        }
        requestContext.setLogicalUrl(MBAASLogicalUrlEnum.METADATA_LOGICAL_USER_URL);
    }
}
