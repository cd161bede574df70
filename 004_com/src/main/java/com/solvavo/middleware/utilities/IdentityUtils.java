/*
 * Connects services to identity provider handling and to the gateway wrapper kept on each request.
 * The public validateIdentityProviderChanges checks the environment and the service's
 * identityProviderType setting, then fetches the Gateway from the wrapper stored as a request
 * attribute. It passes both to the package-level overload, which lets a provider built for that
 * type return a replacement Service. Other helpers construct the wrapper, copy identity headers
 * from request attributes into an outgoing header map, and read the _puid claim from a serialized
 * token.
 */
package com.solvavo.middleware.utilities;

import com.wellato.api.auth.exceptions.InvalidTokenException;
import com.wellato.api.auth.jwt.common.TokenSerDe;
import com.wellato.api.common.IToken;
import com.wellato.api.gateway.Gateway;
import com.wellato.api.gateway.GatewayConfig;
import com.wellato.api.gateway.GatewayException;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.exceptions.MBaaSException;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.identityproviders.IdentityProvider;
import com.solvavo.middleware.identityproviders.IdentityProviderType;
import com.solvavo.middleware.mbaas.MBAASGateWayWrapper;
import com.solvavo.middleware.registry.vo.Service;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class IdentityUtils {
    private static final Logger LOGGER = Logger.getLogger(IdentityUtils.class);

    /**
     * Returns the service unchanged when getProviderType gives null for the type string, or when
     * no provider is created. Otherwise the provider's result replaces it.
     */
    static Service validateIdentityProviderChanges(Gateway gateway, Service service,
            Map<String, Object> requestHeaderMap, DataControllerRequest dataControllerRequest) throws MBaaSException {
        LOGGER.D().debugLog(Logger.T, "Validating the Identity Provider type in service def.");
        String providerType = service.getServiceConfig().getConfigParamValue("identityProviderType");
        IdentityProviderType mbaasProviderType = StringUtils.isNotBlank(providerType)
                ? IdentityProviderType.getProviderType(providerType) : null;
        LOGGER.D().debugLog(Logger.T, "Identity Provider Type is: {}", mbaasProviderType);

        IdentityProvider identityProvider = ((mbaasProviderType != null) ? mbaasProviderType
                .createProvider(service, requestHeaderMap, dataControllerRequest) : null);
        if (identityProvider != null) {
            service = identityProvider.popoulateIdentityProviderChanges(gateway);
        }
        return service;
    }

    public static Service validateIdentityProviderChanges(Service service, Map<String, Object> requestHeaderMap,
            DataControllerRequest dataControllerRequest) throws MBaaSException {

        // All three conditions must hold. With no environment, the gateway disabled, or a blank
        // identityProviderType, the service comes back unchanged. The gateway passed on may be
        // null if the request carries no wrapper attribute.
        if ((EnvironmentFactory.getEnvironment() != null && EnvironmentFactory.getEnvironment().isGatewayEnabled()
                && (hasIdentityProviderType(service)))) {
            LOGGER.D().debugLog(Logger.T, "Service has Identity Provider settings");
            service = IdentityUtils.validateIdentityProviderChanges(getGatewayFromDCR(dataControllerRequest), service,
                    requestHeaderMap, dataControllerRequest);
        } else {
            LOGGER.D().debugLog(Logger.T, "Gateway is not enabled or Service does not have Identity Provider settings");
        }
        return service;
    }

    /**
     * Any GatewayException from the wrapper constructor propagates to the caller;
     * initAndGetGatewayWrapper is the variant that converts it.
     */
    public static MBAASGateWayWrapper getGatewayWrapper(String xKonyAuthHeader, String requestId,
            GatewayConfig gatewayConfig) throws GatewayException {
        return new MBAASGateWayWrapper(xKonyAuthHeader, requestId, gatewayConfig);
    }

    /**
     * Uses the same config key as the package-level overload, so both agree on whether a provider
     * applies. A blank value counts as absent.
     */
    public static boolean hasIdentityProviderType(Service service) {
        boolean hasIdentityProvider = false;
        String providerType = service.getServiceConfig().getConfigParamValue("identityProviderType");
        if (StringUtils.isNotBlank(providerType)) {
            hasIdentityProvider = true;
        }
        return hasIdentityProvider;
    }

    /**
     * Returns a fixed constant, not a value read from the gateway.
     */
    public static String getGatewayVersion() {
        return "9.6.0.2";
    }

    /**
     * When present, the attribute must hold an MBAASGateWayWrapper, since it is cast without a
     * check. A null request or a missing attribute gives null.
     */
    private static MBAASGateWayWrapper getGatewayWrapperFromDCR(DataControllerRequest dcRequest) {
        return (dcRequest != null) ? (MBAASGateWayWrapper) dcRequest.getAttribute("gatewaywrapperobject")
                : null;
    }

    public static Gateway getGatewayFromDCR(DataControllerRequest dcRequest) {
        MBAASGateWayWrapper gateWayWrapper = getGatewayWrapperFromDCR(dcRequest);
        return (gateWayWrapper == null) ? null : gateWayWrapper.getGateway();
    }

    /**
     * Identity headers are copied first and overwrite same-named entries already in headerMap.
     * instance_url is added afterwards, so a non-blank attribute wins over an instance_url entry
     * from the identity headers.
     */
    public static void populateIdentityHeaders(DataControllerRequest request, Map<String, String> headerMap) {

        @SuppressWarnings("unchecked")
        Map<String, String> identityHeaders = (Map<String, String>) request
                .getAttribute("IDENTITY_HEADERS");
        if (identityHeaders != null) {
            headerMap.putAll(identityHeaders);
        }
        String instanceURL = (String) request.getAttribute("instance_url");
        if (StringUtils.isNotBlank(instanceURL)) {
            headerMap.put("instance_url", instanceURL);
        }
    }

    public static MBAASGateWayWrapper initAndGetGatewayWrapper(String authorizationKey, String requestId,
            GatewayConfig gateWayConfig) throws MiddlewareException {
        MBAASGateWayWrapper wrapper = null;
        try {
            wrapper = getGatewayWrapper(authorizationKey, requestId, gateWayConfig);
        } catch (GatewayException e) {
            // The GatewayException is logged and rethrown wrapped in a MiddlewareException
            // carrying the gateway status, so callers handle a single exception type.
            LOGGER.E().errorLog(Logger.T, "Gateway exception occured", e);
            throw new MiddlewareException(Opstatus.MBAAS_GATEWAY_EXCEPTION, e);
        }
        return wrapper;
    }

    /**
     * This method extracts the value of _puid claim from claims token
     * @param claimsToken
     * @return {@link String} value of _puid claim or null
     */
    public static String getPuidFromClaimsToken(String claimsToken) {
        if (StringUtils.isNotBlank(claimsToken)) {
            try {
                IToken iToken = TokenSerDe.deserializeToken(claimsToken);
                Object value = iToken.getClaim("_puid");
                // A non-string claim is converted with String.valueOf, so 42 becomes "42"; a
                // missing claim gives null.
                return value != null ? String.valueOf(value) : null;
            } catch (InvalidTokenException e) {
                // An invalid token is logged at warning level and treated like a blank one, so the
                // method returns null.
                LOGGER.W().warnLog(Logger.T, "", e);
            }
        }
        return null;
    }

    private IdentityUtils() {
    }
}
