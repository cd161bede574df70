/*
 * Selects an identity provider for a service from its "identityProviderType" config parameter and
 * lets that provider rework the service definition against a gateway. The three-argument
 * validateIdentityProviderChanges acts only when an environment exists, the gateway is enabled and
 * the service has a provider type. It takes the gateway from the wrapper stored on the request
 * under "gatewaywrapperobject". Other static helpers build gateway wrappers and copy identity
 * headers and the instance URL from request attributes into a header map.
 */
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
	 * Matching ignores case, and the first matching branch wins; for example "SalesForce" yields
	 * the Salesforce provider, while a blank or unrecognised value returns null.
	 */
	public static MBaaSIdentityProvider getIdentityProviderInstance(Service service, Map<String, Object> requestHeaderMap, DataControllerRequest dataControllerRequest) throws MBaaSException{
		MBaaSIdentityProvider mbaasProviderType = null;
		// Assumes the service has a non-null service config.
		String providerType = service.getServiceConfig().getConfigParamValue("identityProviderType");
		if (StringUtils.isNotBlank(providerType)) {
			LOGGER.debug( "Identity Provider Type is :" + providerType);

			if (MBaaSIdentityProvider.IDENTITY_PROVIDER_TYPE_ENUM.Salesforce.toString().equalsIgnoreCase(providerType)) {
				mbaasProviderType = new SalesForceMBaaSIdentityProvider(service, requestHeaderMap, dataControllerRequest);
			} else if (MBaaSIdentityProvider.IDENTITY_PROVIDER_TYPE_ENUM.sky.toString().equalsIgnoreCase(providerType)) {
				mbaasProviderType = new SKYRestMBaaSIdentityProvider(service, requestHeaderMap, dataControllerRequest);
			} else if (MBaaSIdentityProvider.IDENTITY_PROVIDER_TYPE_ENUM.oauth2.toString().equalsIgnoreCase(providerType)) {
				mbaasProviderType = new OAuth2IdentityProvider(service, requestHeaderMap, dataControllerRequest);
			} else if (MBaaSIdentityProvider.IDENTITY_PROVIDER_TYPE_ENUM.facebook.toString().equalsIgnoreCase(providerType)) {
				//Facebook is handled by the OAuth2 provider
				mbaasProviderType = new OAuth2IdentityProvider(service, requestHeaderMap, dataControllerRequest);
			}
		}
		return mbaasProviderType;
	}

	public static Service validateIdentityProviderChanges(Gateway gateway, Service service) throws MBaaSException{
		// Passes null headers and a null request, so any provider built here gets neither.
		return validateIdentityProviderChanges(gateway, service,null,null);
	}
	/**
	 * Description: Provides the Uniform interface for all other MBaaS related actions
	 * Details: From the identity provider type of the service definition decides which provider applies its changes.
	 *
	 * @param gateway - The input gateway object
	 * @param service - Service definition
	 * @param requestHeaderMap  - The user request headers
	 * @param dataControllerRequest - The DataControllerRequest
	 * @return Service - Returns the service definition object
	 * @throws MBaaSException - Exception during the operation
	 */
	public static Service validateIdentityProviderChanges(Gateway gateway, Service service, Map<String, Object> requestHeaderMap, DataControllerRequest dataControllerRequest) throws MBaaSException{
		LOGGER.debug( "Validating the Identity Provider type in service def.");
		MBaaSIdentityProvider identityProvider = getIdentityProviderInstance(service, requestHeaderMap, dataControllerRequest);
		// With no matching provider, the caller's service is returned unchanged; otherwise the
		// provider's returned service replaces it.
		if(identityProvider != null) {
			service = identityProvider.popoulateIdentityProviderChanges(gateway);
		}
		return service;
	}


	public static Service validateIdentityProviderChanges(Service service, Map<String, Object> requestHeaderMap,
			DataControllerRequest dataControllerRequest) throws MBaaSException {
		// The first null check keeps the isGatewayEnabled call from running on a missing
		// environment.
		if (EnvironmentFactory.getEnvironment() != null && EnvironmentFactory.getEnvironment().isGatewayEnabled()
				&& MiddlewareMBaasUtils.hasIdentityProviderType(service)) {
			LOGGER.debug( "Service has Identity Provider settings");
			// The gateway passed on is null when the request is null or has no wrapper attribute.
			service = validateIdentityProviderChanges(MiddlewareMBaasUtils.getGatewayFromDCR(dataControllerRequest),
					service, requestHeaderMap, dataControllerRequest);
		} else{
			LOGGER.debug( "Gateway is not enabled or Service does not have Identity Provider settings");
		}
		return service;
	}

	public static MBAASGateWayWrapper getGatewayWrapper(String xKonyAuthHeader, String requestId, GatewayConfig gatewayConfig) throws GatewayException {
		return new MBAASGateWayWrapper(xKonyAuthHeader, requestId, gatewayConfig);
	}

	@Deprecated
	public static String getAccountsLoginURL() {
		return EnvironmentFactory.getEnvironment().getAccountsLoginURL(null);
	}
	
	public static boolean hasIdentityProviderType(Service service) {
		boolean hasIdentityProvider =  false;
		// This reads the same parameter as getIdentityProviderInstance, but it only checks that
		// the value is non-blank. A true result therefore does not mean that a provider will be
		// created.
		String providerType = service.getServiceConfig().getConfigParamValue("identityProviderType");
		if (StringUtils.isNotBlank(providerType)) {
			hasIdentityProvider = true;
		}
		return hasIdentityProvider;
	}

    public static String getGatewayVersion() {
        return "8.3.0.4";
    }

    public static MBAASGateWayWrapper getGatewayWrapperFromDCR(DataControllerRequest dcRequest) {
    	MBAASGateWayWrapper gatewayWrapper = null;
    	// A null request yields a null wrapper instead of an exception.
    	if(dcRequest != null) {
    		gatewayWrapper =  (MBAASGateWayWrapper) dcRequest.getAttribute("gatewaywrapperobject");
    	}
    	return gatewayWrapper;
    }

    public static Gateway getGatewayFromDCR(DataControllerRequest dcRequest) {
    	MBAASGateWayWrapper gateWayWrapper = getGatewayWrapperFromDCR(dcRequest);
    	// Returns null when no wrapper is available, and the gateway otherwise.
    	return gateWayWrapper == null?null:gateWayWrapper.getGateway();
    }

    public static void populateIdentityHeaders(DataControllerRequest request, Map<String, String> headerMap)
    {
    	// Identity headers are copied first, so a non-blank instance_url attribute below
    	// overwrites any key of that name; putAll also overwrites matching keys already in
    	// headerMap.
    	Object identityHeaders = request.getAttribute("IDENTITY_HEADERS");
		if (identityHeaders != null) {
			headerMap.putAll((Map<String, String>) identityHeaders);
		}
    	
    	String instanceURL = (String) request.getAttribute("instance_url");
		// A missing or blank instance URL leaves that key as it was.
		if(StringUtils.isNotBlank(instanceURL)){
			headerMap.put("instance_url", instanceURL);
		}
    }
    
    private MiddlewareMBaasUtils() {

    }
}
