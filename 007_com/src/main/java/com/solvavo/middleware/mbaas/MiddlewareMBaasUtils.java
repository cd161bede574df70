package com.solvavo.middleware.mbaas;

import com.wellato.api.gateway.Gateway;
import com.wellato.api.gateway.GatewayException;
import com.solvavo.middleware.common.KonyThreadContext;
import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.exceptions.MBaaSException;
import com.solvavo.middleware.factory.KonyAppFactory;
import com.solvavo.middleware.identityproviders.MBaaSIdentityProvider;
import com.solvavo.middleware.registry.vo.Service;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

public final class MiddlewareMBaasUtils {

    private static final Logger LOGGER = Logger.getLogger(MiddlewareMBaasUtils.class);

    // Default number of gateway cache entries
    private static final int GATEWAY_CACHE_CAPACITY_DEFAULT_VALUE = 2000;

    /**
     * Internal method to validate and update the Identity Provider details from Service-definition.
     * 
     * @param gateway
     *            instance being used
     * @param service
     *            object from service definition. This is used to get the Identity Provider details.
     * @return the same Service instance except for the Identity Provider details, if any, which might get modified.
     * @throws MBaaSException
     */
    public static Service validateIdentityProviderChanges(final Gateway gateway, final Service service)
            throws MBaaSException {
        return validateIdentityProviderChanges(gateway, service, null);
    }

    /**
     * Internal method to validate and update the Identity Provider details from Service-definition.
     * 
     * @param gateway
     *            instance being used
     * @param service
     *            object from service definition. This is used to get the Identity Provider details.
     * @param requestHeaderMap
     *            HTTP headers present in the request.
     * @return the same Service instance except for the Identity Provider details, if any, which might get modified.
     */
    public static Service validateIdentityProviderChanges(final Gateway gateway, Service service,
            final Map<String, Object> requestHeaderMap) throws MBaaSException {
        LOGGER.debug("Validating the Identity Provider type in service def.");
        // The wrapper is created only when the thread has none, so an existing wrapper is kept and
        // its gateway is not replaced by the one passed in.
        if (getGatewayWrapperFromThreadContext() == null) {
            MBAASGateWayWrapper mbaasGateWayWrapper = new MBAASGateWayWrapper();
            mbaasGateWayWrapper.setGateway(gateway);
            KonyThreadContext.getInstance().setMbaasGateWayWrapper(mbaasGateWayWrapper);
        }
        // The factory decides from the service and headers whether an identity provider applies; a
        // null result leaves the service unchanged.
        MBaaSIdentityProvider identityProvider = KonyAppFactory.getIdentityProviderInstance(service, requestHeaderMap);
        if (identityProvider != null) {
            // The provider returns the Service to use from here on, which replaces the caller's
            // reference.
            service = identityProvider.popoulateIdentityProviderChanges(gateway);
        }

        return service;
    }

    /**
     * Internal method to validate and update the Identity Provider details from Service-definition.
     * 
     * @param service
     *            object from service definition. This is used to get the Identity Provider details.
     * @return the same Service instance except for the Identity Provider details, if any, which might get modified.
     */
    public static Service validateIdentityProviderChanges(Service service, final Map<String, Object> requestHeaderMap)
            throws MBaaSException {
        // Both checks must pass; a service without an identity provider type, or a disabled
        // gateway, returns the service untouched.
        if (EnvironmentFactory.getEnvironment().isGatewayEnabled() && hasIdentityProviderType(service)) {
            LOGGER.debug("Service has Identity Provider settings");
            MBAASGateWayWrapper gatewayWrapper = getGatewayWrapperFromThreadContext();
            // This overload has no gateway argument, so it depends on an earlier step having
            // stored a wrapper on the current thread.
            if (gatewayWrapper == null) {
                LOGGER.error("Gateway is not instantiated");
                String msgId = "17008";
                // Reported as 401 with message id 17008, since without a gateway the identity
                // provider details cannot be resolved.
                throw new MBaaSException(msgId, MBaaSException.getErrorMessageForKey("missing_instance_url_and_access_token"),
                        401);
            }
            // Delegates to the gateway overload using the thread's gateway, so the wrapper check
            // there always finds one.
            service = validateIdentityProviderChanges(gatewayWrapper.getGateway(), service, requestHeaderMap);
        } else {
            LOGGER.debug("Gateway is not enabled or Service does not have Identity Provider settings");
        }
        return service;
    }

    /**
     * Builds a new wrapper for each call; nothing is stored in the thread context here.
     */
    public static MBAASGateWayWrapper getGatewayWrapper(String xKonyAuthHeader, String requestURL, String requestId)
            throws GatewayException {
        return new MBAASGateWayWrapper(xKonyAuthHeader, requestURL, requestId);
    }

    @Deprecated
    public static String getAccountsLoginURL() {
        return EnvironmentFactory.getEnvironment().getAccountsLoginURL();
    }

    public static boolean hasIdentityProviderType(Service service) {
        boolean hasIdentityProvider = false;
        // Throws if the service has no service config; a blank or whitespace-only type counts as
        // no identity provider.
        String providerType = service.getServiceConfig().getConfigParamValue("identityProviderType");
        if (StringUtils.isNotBlank(providerType)) {
            hasIdentityProvider = true;
        }
        return hasIdentityProvider;
    }

    @Deprecated
    public static boolean isMBaaSEnabled() {
        return StringUtils.isNotBlank(Environment.ENV_COFIG_PROPS.AUTH_URL.getConfigValue());
    }

    /**
     * Returns null when no wrapper or gateway config is bound to the current thread.
     */
    public static String getMBAASTenantId() {
        String tenantId = null;
        MBAASGateWayWrapper gateWayWrapper = getGatewayWrapperFromThreadContext();
        if (gateWayWrapper != null && gateWayWrapper.getGatewayConfig() != null) {
            tenantId = gateWayWrapper.getGatewayConfig().getTenant();
        }
        return tenantId;
    }

    public static String getGatewayVersion() {
        return "7.2.0.83";
    }

    public static int getGatewayCacheCapacity() {
        String cacheCapacity = Environment.ENV_COFIG_PROPS.GATEWAY_CACHE_CAPACITY.getConfigValue();
        // A missing or non-numeric setting falls back to 2000, e.g. "abc" gives 2000 and "500"
        // gives 500.
        return NumberUtils.toInt(cacheCapacity, GATEWAY_CACHE_CAPACITY_DEFAULT_VALUE);
    }

    public static Map<String, String> getGatewayConfigParams() {

        Map<String, String> configParams = new HashMap<String, String>();

        configParams.put("ACCOUNT_ID_KEY", Environment.ENV_COFIG_PROPS.KONY_ACCOUNT_ID.getConfigValue());
        configParams
                .put("ACCOUNT_GUID_KEY", Environment.ENV_COFIG_PROPS.KONY_ACCOUNT_GUID.getConfigValue());

        String accountsAuthUrl = Environment.ENV_COFIG_PROPS.ACCOUNTS_AUTH_URL.getConfigValue();
        configParams.put("ACCOUNTS_AUTH_URL", accountsAuthUrl);

        String trustAuthUrl = Environment.ENV_COFIG_PROPS.TRUST_AUTH_URL.getConfigValue();
        configParams.put("TRUST_AUTH_URL", trustAuthUrl);

        int cacheCapacityInt = getGatewayCacheCapacity();
        // Zero or negative capacities are all sent to the gateway as "-1", e.g. "0" or "-5" both
        // become "-1".
        if (cacheCapacityInt > 0) {
            configParams.put("CACHE_CAPACITY", String.valueOf(cacheCapacityInt));
        } else {
            configParams.put("CACHE_CAPACITY", "-1");
        }

        LOGGER.info("Gateway version : " + getGatewayVersion());
        // Logs the parsed value, so a configured "0" shows here as 0 though "-1" is passed on.
        LOGGER.info("GATEWAY_CACHE_CAPACITY : " + cacheCapacityInt);
        LOGGER.info("ACCOUNTS_AUTH_URL : " + accountsAuthUrl);
        LOGGER.info("TRUST_AUTH_URL : " + trustAuthUrl);

        return configParams;
    }

    /**
     * The wrapper is per thread; callers see null until one has been set for the current request
     * thread.
     */
    public static MBAASGateWayWrapper getGatewayWrapperFromThreadContext() {
        return KonyThreadContext.getInstance().getMbaasGateWayWrapper();
    }

    /**
     * Returns null rather than throwing when the thread has no wrapper or gateway, so callers must
     * check for null.
     */
    public static Map<String, Object> getSecurityAttributes(String providerName) throws GatewayException {
        MBAASGateWayWrapper gateWayWrapper = getGatewayWrapperFromThreadContext();
        if (gateWayWrapper != null && gateWayWrapper.getGateway() != null) {
            return gateWayWrapper.getGateway().getSecurityAttributes(providerName, false);
        } else {
            return null;
        }
    }

    /**
     * Same null contract as getSecurityAttributes when no gateway is bound to the thread.
     */
    public static Map<String, Object> getUserAttributes(String providerName) throws GatewayException {
        MBAASGateWayWrapper gateWayWrapper = getGatewayWrapperFromThreadContext();
        if (gateWayWrapper != null && gateWayWrapper.getGateway() != null) {
            return gateWayWrapper.getGateway().getUserAttributes(providerName);
        } else {
            return null;
        }
    }

    private MiddlewareMBaasUtils() {
        // To avoid instantiation
    }
}
