/*
 * Completes validation for object-service requests. After the parent's post-validation it names
 * the resource as objects.<objectId>.<operation>. For a non-bulk request it then maps that object
 * and operation to one backing service and copies the service's security level and pass-through
 * settings into the RequestContext. validateObjects rejects a request whose object id is blank or,
 * when metadata is available, not present among the app's operation mappings.
 */
package com.solvavo.middleware.request.validator;

import com.wellato.adapter.DataAdapterFactory;
import com.wellato.middleware.custom.utilities.PassThroughUtil;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.vo.Operationmapping;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.request.builder.RequestContext;
import com.solvavo.middleware.utilities.ServiceUtils;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public class BulkOperationRequestValidator extends
        ObjectServiceRequestValidator {

    private static final Logger LOGGER = Logger
            .getLogger(BulkOperationRequestValidator.class);

    @Override
    public void postValidation(HttpServletRequest request,
            RequestContext requestContext) throws AppRegistryException {

        LOGGER.D().debugLog(Logger.T, " Inside postValidation()");

        super.postValidation(request, requestContext);
        // The resource name is built for bulk and non-bulk requests alike, e.g. objectId "Account"
        // and default operation "get" give "objects.Account.get".
        StringBuilder sb = new StringBuilder("objects");
        sb.append(".").append(requestContext.getObjectId());
        sb.append(".").append(requestContext.getDefaultOperation());
        requestContext.setResourceName(sb.toString());

        // Only a non-bulk request is tied to a single service here; a bulk request leaves the
        // service id, security level and pass-through flags unset by this method.
        if (!requestContext.isBulkRequest()) {
            requestContext.setObjectLevelCall(true);
            String serviceId;
            ApplicationMetadata appMetadata = requestContext.getAppMetadata();
            // Assumes validateObjects has already confirmed the object id; an unmapped operation
            // is reported as not found.
            Operationmapping operationMapping = appMetadata
                    .getOperatonMapingByObjectId(requestContext.getObjectId())
                    .get(requestContext.getDefaultOperation());
            if (operationMapping == null) {
                throw new AppRegistryException(
                        Opstatus.APP_REG_OPERATION_NOT_FOUND, new Object[]{});
            }
            serviceId = operationMapping.getServiceid();

            // The service id is stored first because the following lookup reads it back from the
            // context.
            requestContext.setServiceId(serviceId);
            Service service = requestContext.getAppMetadata().getService(
                    requestContext.getServiceId());
            requestContext.setSecurityLevel(service.getSecurity());

            String adapterType = service.getServiceConfig().getConfigParamValue("adaptertype");
            
            // For integration-service adapters the service is replaced by the one ServiceUtils
            // returns for this app id, service id and app version, so the pass-through flags below
            // are read from that service rather than the original.
            if(DataAdapterFactory.DataAdapterType.KONY_INTEGRATION_SERVICE.nameEquals(adapterType)) {
            	service = ServiceUtils.getIntegrationServiceFromSDO(requestContext.getAppId(), 
            			requestContext.getServiceId(), requestContext.getAppVersion().getVersion(), service);
            }

            requestContext.setRequestPassThrough(ServiceUtils
                    .isRequestPassThrough(service));
            // Response pass-through is enabled if either the incoming request asks for it or the
            // service config does, whereas request pass-through comes from the service alone.
            boolean responsePassThrough = PassThroughUtil
                    .isResponsePassthrough(request)
                    || ServiceUtils.isResponsePassThrough(service);
            requestContext.setResponsePassThrough(responsePassThrough);
        }

    }

    @Override
    protected void validateObjects(String objectId, String operationId,
            ApplicationMetadata appMetadata) throws AppRegistryException {

        if (StringUtils.isBlank(objectId)) {
            throw new AppRegistryException(
                    Opstatus.APP_REG_OBJECT_ID_MISSING_IN_REQUEST,
                    new Object[]{});
        }

        // When appMetadata is null only the blank check applies and any non-blank object id is
        // accepted.
        if (appMetadata != null
                && !appMetadata.getOperatonMapingsMap().containsKey(objectId)) {
            throw new AppRegistryException(
                    Opstatus.APP_REG_OBJECT_ID_NOT_FOUND, new Object[]{});
        }

        LOGGER.D().debugLog(Logger.T, "requested objectId: {}", new Object[]{objectId});

    }

}
