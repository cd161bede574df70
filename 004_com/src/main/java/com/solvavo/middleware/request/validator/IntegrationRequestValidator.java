/*
 * Validates and prepares requests for integration services. validateRequest checks the app id and
 * then the service id; the service must exist in the app metadata. For a non-private service the
 * requested HTTP method must also be one of the service's supported verbs. postValidation then
 * records the service's security level, picks the user or admin logical URL, uses the service id
 * as the resource name and sets pass-through flags from the service config.
 */
package com.solvavo.middleware.request.validator;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.api.OperationSecurityLevel;
import com.solvavo.middleware.common.ServerProperties;
import com.solvavo.middleware.common.HttpMethods;
import com.solvavo.middleware.mbaas.MBAASLogicalUrlEnum;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.request.builder.RequestContext;
import com.solvavo.middleware.utilities.ServiceUtils;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public class IntegrationRequestValidator extends AbstractRequestValidator {

    private static final Logger LOGGER = Logger
            .getLogger(IntegrationRequestValidator.class);

    @Override
    public void validateRequest(RequestContext requestContext)
            throws AppRegistryException {

        validateAppId(requestContext);
        validateServiceId(requestContext);
        LOGGER.D()
                .debugLog(Logger.T,
                        "validation completed no errors found for the integration service request");

    }

    protected String validateServiceId(RequestContext validatorContext)
            throws AppRegistryException {

        String serviceId = validatorContext.getServiceId();
        // A null, empty or whitespace-only service id is rejected before any metadata lookup.
        if (StringUtils.isBlank(serviceId)) {
            throwServiceIdIsNullOrEmpty();
        }
        ServiceMetadata serviceMetadata = validatorContext.getAppMetadata()
                .getServiceMetadata(serviceId);
        if (serviceMetadata == null) {
            throwServiceNotFoundWithIdError(serviceId);
        }

        String securityLevel = serviceMetadata.getService().getSecurity();

        String supportedVerbs = serviceMetadata.getSupportedMethods();
        String requestedMethod = validatorContext.getRequestedMethod();
        // The verb check is skipped when the request carries no method, and private services
        // accept any verb.
        if (requestedMethod != null) {
            if (!OperationSecurityLevel.isPrivate(securityLevel)
                    && !isRequestedMethodAllowed(requestedMethod, supportedVerbs)) {
                throwMethodNotSupportedError();
            }
        }
        return serviceId;

    }

    public static boolean isRequestedMethodAllowed(String requestedMethod,
            String supportedVerbs) {
        // The comparison is an exact, case-sensitive match on comma-split entries with no
        // trimming, so "GET,POST" allows "POST" but "GET, POST" holds " POST" and does not.
        List<String> items = Arrays.asList(supportedVerbs.split(","));
        boolean isRequestedMethodConfigured = items.contains(requestedMethod);
        boolean isHttpGetSupported = ServerProperties.HTTP_GET_SUPPORT
                .getFromConfig();
        // GET gets a fallback: with supportedVerbs "POST" and requested "GET", the result is true
        // only when the HTTP_GET_SUPPORT server property is on.
        if (!isRequestedMethodConfigured
                && HttpMethods.GET.nameEquals(requestedMethod)
                && isHttpGetSupported) {
            return true;
        }
        return isRequestedMethodConfigured;
    }

    @Override
    public void postValidation(HttpServletRequest request,
            RequestContext requestContext) {

        Service service = requestContext.getAppMetadata().getService(
                requestContext.getServiceId());
        requestContext.setSecurityLevel(service.getSecurity());
        MBAASLogicalUrlEnum logicalUrl = MBAASLogicalUrlEnum.INTEGRATION_LOGICAL_USER_URL;
        // Any value of this header, including an empty one, switches to the admin logical URL.
        if(request.getHeader("x-kony-server-console") != null) {
        	logicalUrl = MBAASLogicalUrlEnum.INTEGRATION_LOGICAL_ADMIN_URL;
        }
        requestContext.setLogicalUrl(logicalUrl);

        // Unlike object requests, the resource name is just the service id.
        requestContext.setResourceName(requestContext.getServiceId());
        requestContext.setRequestPassThrough(ServiceUtils
                .isRequestPassThrough(service));
        requestContext.setResponsePassThrough(ServiceUtils
                .isResponsePassThrough(service));
    }

}
