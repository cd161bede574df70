package com.solvavo.middleware.utilities;

import com.wellato.api.auth.exceptions.InvalidTokenException;
import com.wellato.api.auth.jwt.common.TokenSerDe;
import com.wellato.api.common.IToken;
import com.wellato.api.gateway.Gateway;
import com.wellato.api.gateway.GatewayConfig;
import com.wellato.api.gateway.GatewayException;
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
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class IdentityUtils {

	private static final Logger LOGGER = LogManager.getLogger(IdentityUtils.class);

	private IdentityUtils() {

	}

	/**
	 * An internal method to apply the Identity Provider changes of the service using the given Gateway client.
	 * 
	 * @param gateway
	 * @param service
	 * @return
	 * @throws MBaaSException
	 */
	static Service  validateIdentityProviderChanges(Gateway gateway, Service service, Map<String, Object> requestHeaderMap, DataControllerRequest dataControllerRequest)
			throws MBaaSException {

		LOGGER.debug("Validating the Identity Provider type in service def.");

		String providerType = service.getServiceConfig().getConfigParamValue("identityProviderType");
		// A blank config value yields no provider type, and then no provider is created.
		IdentityProviderType mbaasProviderType = StringUtils.isNotBlank(providerType) ? IdentityProviderType.getProviderType(providerType) : null;
		LOGGER.debug("Identity Provider Type is: {}", mbaasProviderType);
		IdentityProvider identityProvider = mbaasProviderType != null ? mbaasProviderType.createProvider(service,
				requestHeaderMap, dataControllerRequest) : null;

		// For Other Provider do nothing
		if (null != identityProvider) {
			// The provider may return a different Service instance, and that one replaces the
			// input.
			service = identityProvider.popoulateIdentityProviderChanges(gateway);
		}

		// Return the modified Service
		return service;
	}

	/**
	 * An util method to apply the Identity Provider changes of the service when the Gateway is enabled
	 * 
	 * @param service
	 * @param dataControllerRequest
	 * @return
	 * @throws MBaaSException
	 */
	public static Service validateIdentityProviderChanges(Service service, Map<String, Object> requestHeaderMap,
			DataControllerRequest dataControllerRequest) throws MBaaSException {

		Service updatedService = service;

		// All three conditions must hold; without an environment, with the gateway disabled, or
		// with no provider type, the service passes through unchanged.
		if (EnvironmentFactory.getEnvironment() != null && EnvironmentFactory.getEnvironment().isGatewayEnabled() && IdentityUtils.hasIdentityProviderType(service)) {

			LOGGER.debug("Service has Identity Provider settings");

			// The gateway comes from the request attribute and may be null when no wrapper was
			// stored there.
			updatedService = validateIdentityProviderChanges(getGatewayFromDCR(dataControllerRequest), service,
					requestHeaderMap, dataControllerRequest);

		} else {
			LOGGER.debug("Gateway is not enabled or Service does not have Identity Provider settings");
		}

		return updatedService;
	}

	/**
	 * An utility method to initialize the Gateway Client
	 * 
	 * @param xKonyAuthorizationHeaderValue
	 * @param requestId
	 * @param gateWayConfig
	 * @return
	 * @throws GatewayException
	 */
	public static MBAASGateWayWrapper getGatewayWrapper(String xKonyAuthorizationHeaderValue, String requestId,
			GatewayConfig gateWayConfig) throws GatewayException {

		return new MBAASGateWayWrapper(xKonyAuthorizationHeaderValue, requestId, gateWayConfig);

	}

	/**
	 * An utility method to check whether the Service Configuration has an Identity Provider Type value
	 * 
	 * @param service
	 * @return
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
	 * An util method to get the Gateway Version
	 * 
	 * @return
	 */
	public static String getGatewayVersion() {

		return "9.3.1.0";
	}
	
	/**
	 * An internal method to extract the gateway client from DCR
	 * 
	 * @param dcRequest
	 * @return
	 */
	private static MBAASGateWayWrapper getGatewayWrapperFromDCR(DataControllerRequest dcRequest) {

		// A null request gives null; otherwise the attribute is cast, so a value of another type
		// throws ClassCastException.
		return dcRequest != null ? (MBAASGateWayWrapper) dcRequest.getAttribute("gatewaywrapperobject")
				: null;
	}
	
	/**
	 * An utility method to get the Gateway Client from DCR
	 * 
	 * @param dcRequest
	 * @return
	 */
	public static Gateway getGatewayFromDCR(DataControllerRequest dcRequest) {

		MBAASGateWayWrapper gateWayWrapper = IdentityUtils.getGatewayWrapperFromDCR(dcRequest);
		// Null when the request or its wrapper attribute is absent.
		return gateWayWrapper == null ? null : gateWayWrapper.getGateway();
	}
	
	/**
	 * An utility method to populate Identity headers from DCR Request Attributes to the current headerMap.
	 * 
	 * @param request
	 * @param headerMap
	 */
	@SuppressWarnings("unchecked")
	public static void populateIdentityHeaders(DataControllerRequest request, Map<String, String> headerMap) {

		Map<String, String> identityHeaders = (Map<String, String>) request.getAttribute("IDENTITY_HEADERS");

		if (identityHeaders != null) {
			// Identity headers overwrite any entries with the same names already in headerMap.
			headerMap.putAll(identityHeaders);
		}
		
		String instanceURL = (String) request.getAttribute("instance_url");
		// A blank instance URL is skipped, so an earlier instance_url entry is kept.
		if (StringUtils.isNotBlank(instanceURL)) {
			headerMap.put("instance_url", instanceURL);
		}
	}
	
	/**
	 * An utility method to initialize a gateway client
	 * 
	 * @param authorizationKey
	 * @param requestId
	 * @param gateWayConfig
	 * @return
	 * @throws MiddlewareException
	 */
	public static MBAASGateWayWrapper initAndGetGatewayWrapper(String authorizationKey, String requestId, GatewayConfig gateWayConfig)
			throws MiddlewareException {

		MBAASGateWayWrapper wrapper = null;
		try {
			wrapper = IdentityUtils.getGatewayWrapper(authorizationKey, requestId, gateWayConfig);
		} catch (GatewayException e) {
			LOGGER.error("Gateway exception occured", e);
			// The GatewayException is rethrown as a MiddlewareException with the gateway opstatus,
			// so callers see one exception type.
			throw new MiddlewareException(Opstatus.MBAAS_GATEWAY_EXCEPTION, new Object[]{e});
		}

		return wrapper;
	}

    public static String getPuidFromClaimsToken(String claimsToken) {
        // A blank token, a token that fails to deserialize, or one without a _puid claim all give
        // null.
        if(StringUtils.isNotBlank(claimsToken)) {
            IToken iToken = null;
            try {
                iToken = TokenSerDe.deserializeToken(claimsToken);
                Object value = iToken.getClaim("_puid");
                // Non-string claim values are turned into text through String.valueOf.
                return value != null ? String.valueOf(value) : null;
            } catch (InvalidTokenException e) {
            	// An invalid token is only logged as a warning, not rethrown.
            	LOGGER.warn(e, e);
			}
        }
        return null;
    }

}
