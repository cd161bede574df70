package com.solvavo.middleware.mbaas;

import com.wellato.api.gateway.Gateway;
import com.wellato.api.gateway.GatewayConfig;
import com.wellato.api.gateway.GatewayException;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.exceptions.MBaaSException;
import com.solvavo.middleware.identityproviders.MBaaSIdentityProvider;
import com.solvavo.middleware.identityproviders.impl.OAuth2IdentityProvider;
import com.solvavo.middleware.identityproviders.impl.SKYRestMBaaSIdentityProvider;
import com.solvavo.middleware.identityproviders.impl.SalesForceMBaaSIdentityProvider;
import com.solvavo.middleware.registry.vo.Service;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is a utility class for mbaas services inside middleware
 */
public final class MiddlewareMBaasUtils {

	private static final Logger LOGGER = LogManager.getLogger(MiddlewareMBaasUtils.class);

	/**
	 * This is the method to get the appropriate identity provider object based on the required service
	 * @param service
	 *            Service object required to query the service config object to know which type of identity provider is required
	 * @param requestHeaderMap
	 *            Headers map required to obtain information required by the identity provider implementation classes
	 * @param dataControllerRequest
	 *            The request object required to obtain the request headers and body
	 * @throws MBaaSException
	 */
	private static MBaaSIdentityProvider getIdentityProviderInstance(Service service,
			Map<String, Object> requestHeaderMap, DataControllerRequest dataControllerRequest) throws MBaaSException {
		// Blank or missing identityProviderType yields null, so callers treat such a service as
		// having no identity provider and leave it unchanged.
		String providerType = service.getServiceConfig().getConfigParamValue("identityProviderType");
		MBaaSIdentityProvider mbaasProviderType = null;
		if (StringUtils.isNotBlank(providerType)) {
			LOGGER.debug("Identity Provider Type is :{}", providerType);
			// Type names match case-insensitively; an unrecognised non-blank type falls through
			// every branch and returns null rather than throwing.
			if (MBaaSIdentityProvider.IDENTITY_PROVIDER_TYPE_ENUM.Salesforce.toString()
					.equalsIgnoreCase(providerType)) {
				mbaasProviderType = new SalesForceMBaaSIdentityProvider(service, requestHeaderMap,
						dataControllerRequest);
			} else if (MBaaSIdentityProvider.IDENTITY_PROVIDER_TYPE_ENUM.sky.toString()
					.equalsIgnoreCase(providerType)) {
				mbaasProviderType = new SKYRestMBaaSIdentityProvider(service, requestHeaderMap, dataControllerRequest);
			} else if (MBaaSIdentityProvider.IDENTITY_PROVIDER_TYPE_ENUM.oauth2.toString()
					.equalsIgnoreCase(providerType)) {
				mbaasProviderType = new OAuth2IdentityProvider(service, requestHeaderMap, dataControllerRequest);
			} else if (MBaaSIdentityProvider.IDENTITY_PROVIDER_TYPE_ENUM.facebook.toString()
					.equalsIgnoreCase(providerType)) {
				/*
				 * facebook is handled by the oauth2 provider implementation
				 */
				mbaasProviderType = new OAuth2IdentityProvider(service, requestHeaderMap, dataControllerRequest);
			}
		}
		return mbaasProviderType;
	}

	/**
	 * this is a method to pull up the changes from an Identity Provided Mbaas service through the Gateway
	 * @param gateway
	 *            The gateway used by the identity provider to populate its changes
	 * @param service
	 *            Service object required to query the service config object to know which type of identity provider is required
	 * @param requestHeaderMap
	 *            Headers map required to obtain information required by the identity provider implementation classes
	 * @param dataControllerRequest
	 *            The request object required to obtain the request headers and body
	 * @throws MBaaSException
	 */
	static Service validateIdentityProviderChanges(Gateway gateway, Service service,
			Map<String, Object> requestHeaderMap, DataControllerRequest dataControllerRequest) throws MBaaSException {
		LOGGER.debug("Validating the Identity Provider type in service def.");
		MBaaSIdentityProvider identityProvider = getIdentityProviderInstance(service, requestHeaderMap,
				dataControllerRequest);
		// With no provider the original service is returned as is, which keeps this safe to call
		// for any service.
		if (identityProvider != null) {
			// The provider may return a different Service instance, so the caller must use the
			// returned value instead of the argument it passed in.
			service = identityProvider.popoulateIdentityProviderChanges(gateway);
		}

		return service;
	}

	public static Service validateIdentityProviderChanges(Service service, Map<String, Object> requestHeaderMap,
			DataControllerRequest dataControllerRequest) throws MBaaSException {
		// The environment is checked for null first because identity provider changes are only
		// pulled through the gateway, and this may run before an environment exists.
		if (EnvironmentFactory.getEnvironment() != null && EnvironmentFactory.getEnvironment().isGatewayEnabled()
				&& hasIdentityProviderType(service)) {
			LOGGER.debug("Service has Identity Provider settings");
			// The gateway comes from the wrapper stored on the request and may be null if no
			// wrapper was attached; that null is passed on to the provider.
			service = MiddlewareMBaasUtils.validateIdentityProviderChanges(getGatewayFromDCR(dataControllerRequest),
					service, requestHeaderMap, dataControllerRequest);
		} else {
			LOGGER.debug("Gateway is not enabled or Service does not have Identity Provider settings");
		}
		return service;
	}

	public static MBAASGateWayWrapper getGatewayWrapper(String xKonyAuthHeader, String requestId,
			GatewayConfig gatewayConfig) throws GatewayException {

		return new MBAASGateWayWrapper(xKonyAuthHeader, requestId, gatewayConfig);
	}

	/**
	 * Check if the service has a Identity Provider Type
	 * @param service object
	 * @return true is the service has a valid Identity Provider Type
	 */
	public static boolean hasIdentityProviderType(Service service) {
		boolean hasIdentityProvider = false;
		// Same blank check as getIdentityProviderInstance, so a true result here does not
		// guarantee a provider is built: an unknown type still gives null there.
		String providerType = service.getServiceConfig().getConfigParamValue("identityProviderType");
		if (StringUtils.isNotBlank(providerType)) {
			hasIdentityProvider = true;
		}
		return hasIdentityProvider;
	}
	
	/*
	 * This is the method to get the gateway version
	 */
	public static String getGatewayVersion() {
		return "8.4.0.6";
	}

	private MiddlewareMBaasUtils() {
	}
	
	private static MBAASGateWayWrapper getGatewayWrapperFromDCR(DataControllerRequest dcRequest) {
		MBAASGateWayWrapper gatewayWrapper = null;
		if (dcRequest != null) {
			// The attribute must hold an MBAASGateWayWrapper or the cast throws
			// ClassCastException; a missing attribute or null request gives null.
			gatewayWrapper = (MBAASGateWayWrapper) dcRequest.getAttribute("gatewaywrapperobject");
		}
		return gatewayWrapper;
	}
	
	public static Gateway getGatewayFromDCR(DataControllerRequest dcRequest) {
		MBAASGateWayWrapper gateWayWrapper = getGatewayWrapperFromDCR(dcRequest);
		return gateWayWrapper == null ? null : gateWayWrapper.getGateway();
	}

	/**
	 * Copies identity headers and the instance URL stored as request attributes into the header map
	 * @param request - request whose attributes hold the identity headers and instance URL
	 * @param headerMap - map the headers are added to
	 */
	@SuppressWarnings("unchecked")
	public static void populateIdentityHeaders(DataControllerRequest request, Map<String, String> headerMap) {
		// Pass any identity specific headers if available
		Object identityHeaders = request.getAttribute("IDENTITY_HEADERS");
		if (identityHeaders != null) {
			// Identity headers overwrite any existing entries with the same keys in headerMap, and
			// the attribute must be a Map of strings.
			headerMap.putAll((Map<String, String>) identityHeaders);
		}
		
		// Instance URL should always be pulled from request object only
		String instanceURL = (String) request.getAttribute("instance_url");
		// A blank instance URL is skipped, so any instance_url already in headerMap, for example
		// one copied from the identity headers, is kept.
		if(StringUtils.isNotBlank(instanceURL)) {
			headerMap.put("instance_url", instanceURL);
		}
	}
}
