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
import org.apache.log4j.Logger;

public final class MiddlewareMBaasUtils {

	private static final Logger LOGGER = Logger.getLogger(MiddlewareMBaasUtils.class);

	

	/**
	 * Get the IdentityProvider Instance according to the value set by the property
	 * identityProviderType
	 *
	 * @param service
	 * @param requestHeaderMap
	 * @param dataControllerRequest
	 * @return identity provider istance
	 * @throws MBaaSException
	 */
	public static MBaaSIdentityProvider getIdentityProviderInstance(Service service,
			Map<String, Object> requestHeaderMap, DataControllerRequest dataControllerRequest) throws MBaaSException {
		MBaaSIdentityProvider mbaasProviderType = null;
		// Requires a non-null service and service config. The provider type is matched ignoring
		// case.
		String providerType = service.getServiceConfig().getConfigParamValue("identityProviderType");

		if (StringUtils.isNotBlank(providerType)) {
			LOGGER.debug("Identity Provider Type is :" + providerType);

			if (MBaaSIdentityProvider.IDENTITY_PROVIDER_TYPE_ENUM.Salesforce.toString().equalsIgnoreCase(providerType)) {
				mbaasProviderType = new SalesForceMBaaSIdentityProvider(service, requestHeaderMap,
						dataControllerRequest);
			} else if(MBaaSIdentityProvider.IDENTITY_PROVIDER_TYPE_ENUM.sky.toString().equalsIgnoreCase(providerType)) {
				mbaasProviderType = new SKYRestMBaaSIdentityProvider(service, requestHeaderMap,  dataControllerRequest);
			} else if(MBaaSIdentityProvider.IDENTITY_PROVIDER_TYPE_ENUM.oauth2.toString().equalsIgnoreCase(providerType)){
				mbaasProviderType = new OAuth2IdentityProvider(service, requestHeaderMap, dataControllerRequest);
			} else if(MBaaSIdentityProvider.IDENTITY_PROVIDER_TYPE_ENUM.facebook.toString().equalsIgnoreCase(providerType)) {
				mbaasProviderType = new OAuth2IdentityProvider(service, requestHeaderMap, dataControllerRequest);
			}
		}
		// Returns null when the type is blank or matches no known provider.
		return mbaasProviderType;
	}

	/**
	 * Updates {@link Service} object with the changes made to it.
	 *
	 * @param gateway
	 * @param service the object to be updated
	 * @return updated {@link Service}
	 * @throws MBaaSException
	 */
	public static Service validateIdentityProviderChanges(Gateway gateway, Service service) throws MBaaSException {
		return validateIdentityProviderChanges(gateway, service, null, null);
	}

	/**
	 * Updates {@link Service} object with the changes made to it.
	 *
	 * @param gateway
	 * @param service               the object to be updated
	 * @param requestHeaderMap
	 * @param dataControllerRequest
	 * @return updated {@link Service}
	 * @throws MBaaSException
	 */
	public static Service validateIdentityProviderChanges(Gateway gateway, Service service,
			Map<String, Object> requestHeaderMap, DataControllerRequest dataControllerRequest) throws MBaaSException {
		LOGGER.debug("Validating the Identity Provider type in service def.");

		MBaaSIdentityProvider identityProvider = getIdentityProviderInstance(service, requestHeaderMap,
				dataControllerRequest);

		if (identityProvider != null) {
			// The provider's returned service replaces the input one. Without a provider, the
			// input is returned unchanged.
			service = identityProvider.popoulateIdentityProviderChanges(gateway);
		}
		return service;
	}

	/**
	 * Updates the {@link Service} with identity provider changes when the gateway
	 * is enabled and the service has an identity provider type.
	 *
	 * @param service
	 * @param requestHeaderMap
	 * @param dataControllerRequest
	 * @return updated {@link Service}, or the given one if nothing applies
	 * @throws MBaaSException
	 */
	public static Service validateIdentityProviderChanges(Service service, Map<String, Object> requestHeaderMap,
			DataControllerRequest dataControllerRequest) throws MBaaSException {
		// Identity changes apply only when an environment exists, the gateway is enabled and the
		// service names a provider type. Otherwise the same service is returned.
		if (EnvironmentFactory.getEnvironment() != null && EnvironmentFactory.getEnvironment().isGatewayEnabled()
				&& hasIdentityProviderType(service)) {
			LOGGER.debug("Service has Identity Provider settings");
			// The gateway comes from the wrapper stored on the request and may be null when no
			// wrapper is present.
			service = validateIdentityProviderChanges(getGatewayFromDCR(dataControllerRequest), service,
					requestHeaderMap, dataControllerRequest);
		} else {
			LOGGER.debug("Gateway is not enabled or Service does not have Identity Provider settings");
		}
		return service;
	}

	/**
	 * Returns the wrapper for the gateway with respect to the
	 * xKonyAuthHeader value.
	 *
	 * @param xKonyAuthHeader
	 * @param requestId
	 * @param gatewayConfig
	 * @return {@link MBAASGateWayWrapper}
	 * @throws GatewayException
	 */
	public static MBAASGateWayWrapper getGatewayWrapper(String xKonyAuthHeader, String requestId,
			GatewayConfig gatewayConfig) throws GatewayException {

		return new MBAASGateWayWrapper(xKonyAuthHeader, requestId, gatewayConfig);
	}

	@Deprecated
	public static String getAccountsLoginURL() {
		return EnvironmentFactory.getEnvironment().getAccountsLoginURL(null);

	}

	/**
	 * Checks if the Service has IdentityProviderType set in its service config
	 *
	 * @param service
	 * @return returns true if the identityProviderType config exists.
	 */
	public static boolean hasIdentityProviderType(Service service) {
		boolean hasIdentityProvider = false;
		String providerType = service.getServiceConfig().getConfigParamValue("identityProviderType");

		if (StringUtils.isNotBlank(providerType)) {
			hasIdentityProvider = true;
		}

		return hasIdentityProvider;
	}

	public static String getGatewayVersion(){
		return "8.1.0.3";
	}

	public static MBAASGateWayWrapper getGatewayWrapperFromDCR(DataControllerRequest dcRequest) {
		MBAASGateWayWrapper gatewayWrapper = null;
		if (dcRequest != null) {
			// The wrapper is stored on the request under "gatewaywrapperobject". A missing request
			// or attribute gives null.
			gatewayWrapper = (MBAASGateWayWrapper) dcRequest.getAttribute("gatewaywrapperobject");
		}
		return gatewayWrapper;
	}

	public static Gateway getGatewayFromDCR(DataControllerRequest dcRequest) {
		MBAASGateWayWrapper gateWayWrapper = getGatewayWrapperFromDCR(dcRequest);

		return gateWayWrapper == null ? null: gateWayWrapper.getGateway();
	}

	/**
	 * Copies the identity headers stored on the request into headerMap, overwriting existing keys.
	 * A non-blank instance URL is then added last, so it wins over any header of the same name.
	 * The request must not be null.
	 */
	public static void populateIdentityHeaders(final DataControllerRequest request,
			final Map<String, String> headerMap) {
		Object identityHeaders = request.getAttribute("IDENTITY_HEADERS");

		if (identityHeaders != null) {
			// The stored attribute must be a map of string keys to string values.
			headerMap.putAll((Map<String, String>) identityHeaders);
		}

		String instanceURL = (String) request.getAttribute("instance_url");
		if (StringUtils.isNotBlank(instanceURL)) {
			headerMap.put("instance_url", instanceURL);
		}
	}
	
    private MiddlewareMBaasUtils() {
    }

}
