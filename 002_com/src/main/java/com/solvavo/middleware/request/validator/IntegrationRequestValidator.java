/*
 * Validates calls to an integration service in a fixed order: app, then service id, then HTTP
 * method. postValidation runs after those checks pass. It copies the service's security level and
 * pass-through flags onto the context. It sets the resource name to the service id. It picks the
 * admin logical URL when the "x-kony-server-console" header is present, and the user logical URL
 * otherwise.
 */
package com.solvavo.middleware.request.validator;

import com.solvavo.middleware.common.ServerProperties;
import com.solvavo.middleware.http.HttpMethods;
import com.solvavo.middleware.mbaas.MBAASLogicalUrlEnum;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.request.builder.RequestContext;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IntegrationRequestValidator extends AbstractRequestValidator {
    private static final Logger LOGGER = LogManager.getLogger(IntegrationRequestValidator.class);

    @Override
    public void validateRequest(RequestContext requestContext) throws AppRegistryException {
        validateAppId(requestContext);
        validateServiceId(requestContext);
        LOGGER.debug("validation completed no errors found for the integration service request");
    }

    /**
     * Each failure throws through an inherited helper. Only a non-blank id that has metadata, and
     * an allowed or absent method, reaches the return.
     */
    protected String validateServiceId(RequestContext validatorContext) throws AppRegistryException {
        String serviceId = validatorContext.getServiceId();

        if (StringUtils.isBlank(serviceId)) {
            throwServiceIdIsNullOrEmpty();
        }

        ServiceMetadata serviceMetadata = validatorContext.getAppMetadata().getServiceMetadata(serviceId);

        if (serviceMetadata == null) {
            throwServiceNotFoundWithIdError(serviceId);
        }
        String supportedVerbs = serviceMetadata.getSupportedMethods();
        String requestedMethod = validatorContext.getRequestedMethod();

        // When no method was recorded on the context, the method check is skipped entirely.
        if(requestedMethod != null){
            if (!isRequestedMethodAllowed(requestedMethod, supportedVerbs)) {
                throwMethodNotSupportedError();
            }
        }

        return serviceId;
    }

    /**
     * The supported verbs are split on commas without trimming, and matched exactly with case. For
     * example, "GET,POST" allows "POST", but "GET, POST" yields " POST", which does not match
     * "POST".
     */
    public static boolean isRequestedMethodAllowed(String requestedMethod, String supportedVerbs) {

        List<String> items = Arrays.asList(supportedVerbs.split(","));
        boolean isRequestedMethodConfigured = items.contains(requestedMethod);

        // The config value is unboxed to a primitive boolean.
        boolean isHttpGetSupported = (boolean)ServerProperties.HTTP_GET_SUPPORT.getFromConfig();

        // Allow a GET request even if it is not configured for this service,
        // provided HTTP GET support is enabled in the server configuration
        if(!isRequestedMethodConfigured && HttpMethods.GET.nameEquals(requestedMethod)
                && isHttpGetSupported){
            return true;
        }

        return isRequestedMethodConfigured;
    }

    /**
     * This runs after validateServiceId, because it dereferences the service metadata that method
     * found.
     */
    @Override
    public void postValidation(HttpServletRequest request, RequestContext requestContext) {
        Service service = requestContext.getAppMetadata()
                .getServiceMetadata(requestContext.getServiceId()).getService();
        requestContext.setSecurityLevel(service.getSecurity());

        MBAASLogicalUrlEnum logicalUrl = MBAASLogicalUrlEnum.INTEGRATION_LOGICAL_USER_URL;

        // Only the header's presence matters; its value is never read.
        if (request.getHeader("x-kony-server-console") != null) {
            logicalUrl = MBAASLogicalUrlEnum.INTEGRATION_LOGICAL_ADMIN_URL;
        }

        requestContext.setLogicalUrl(logicalUrl);
        requestContext.setResourceName(requestContext.getServiceId());
        requestContext.setRequestPassThrough(MiddlewareUtils.isRequestPassThrough(service));
        requestContext.setResponsePassThrough(MiddlewareUtils.isResponsePassThrough(service));
    }
}
