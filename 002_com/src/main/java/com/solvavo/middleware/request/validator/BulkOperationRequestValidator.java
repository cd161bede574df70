/*
 * Validates requests that address an operation of an object. validateObjects requires a non-blank
 * object id and, when metadata is given, requires that id to appear in the operation mappings.
 * postValidation first runs the object-service post-validation. It then names the resource
 * "objects.<objectId>.<operation>", for example "objects.Account.get". For a non-bulk request, it
 * resolves the service mapped to that operation and copies the service's security level and
 * pass-through flags onto the context.
 */
package com.solvavo.middleware.request.validator;

import com.wellato.adapter.DataAdapterFactory;
import com.wellato.middleware.custom.utilities.PassThroughUtil;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.request.builder.RequestContext;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BulkOperationRequestValidator extends ObjectServiceRequestValidator {
    private static final Logger LOGGER = LogManager.getLogger(BulkOperationRequestValidator.class);

    @Override
    public void postValidation(HttpServletRequest request, RequestContext requestContext) throws AppRegistryException {
        LOGGER.debug(" Inside postValidation()");
        // The parent sets the security level from the metadataSecurity config param. For non-bulk
        // requests the service security set below replaces that value.
        super.postValidation(request, requestContext);
        StringBuilder sb = new StringBuilder("objects");
        sb.append(".").append(requestContext.getObjectId());
        sb.append(".").append(requestContext.getDefaultOperation());
        requestContext.setResourceName(sb.toString());
        if (!requestContext.isBulkRequest()) {
            requestContext.setObjectLevelCall(true);

            //TODO: can we set and reset serviceId?
            ApplicationMetadata appMetadata = requestContext.getAppMetadata();
            // This lookup needs both the object and its default operation to be mapped.
            // ObjectsRequestValidator checks both during validateRequest.
            String serviceId = appMetadata.getOperatonMapingByObjectId(requestContext.getObjectId()).get(requestContext.getDefaultOperation()).getServiceid();
            // The service id is stored first because the next line reads it back from the context.
            requestContext.setServiceId(serviceId);
            Service service = requestContext.getAppMetadata().getServiceMetadata(requestContext.getServiceId()).getService();
            requestContext.setSecurityLevel(service.getSecurity());

            String adapterType = service.getServiceConfig().getConfigParamValue("adaptertype");
            // For integration-service adapters, the service is replaced by the one
            // getIntegrationServiceFromSDO returns. The pass-through flags below are then read
            // from that replacement.
            if (DataAdapterFactory.DataAdapterType.KONY_INTEGRATION_SERVICE.toString().equals(adapterType)) {
                service = MiddlewareUtils.getIntegrationServiceFromSDO(requestContext.getAppId(),
                        requestContext.getServiceId(), requestContext.getAppVersion().getVersion(), service);
            }

            requestContext.setRequestPassThrough(MiddlewareUtils.isRequestPassThrough(service));
            // Response pass-through is on if either the incoming request or the service
            // configuration asks for it.
            boolean responsePassThrough = PassThroughUtil.isResponsePassthrough(request)
                    || MiddlewareUtils.isResponsePassThrough(service);

            requestContext.setResponsePassThrough(responsePassThrough);
        }
    }

    @Override
    protected void validateObjects(String objectId, String operationId, ApplicationMetadata appMetadata)
            throws AppRegistryException {
        if (StringUtils.isBlank(objectId)) {
            throw new AppRegistryException(Opstatus.APP_REG_OBJECT_ID_MISSING_IN_REQUEST);
        }
        // When appMetadata is null, the mapping check is skipped and only the blank-id check
        // applies.
        if (appMetadata != null && !appMetadata.getOperatonMapingsMap().containsKey(objectId)) {
            throw new AppRegistryException(Opstatus.APP_REG_OBJECT_ID_NOT_FOUND);
        }
        LOGGER.debug("requested objectId: {}", objectId);
    }
}
