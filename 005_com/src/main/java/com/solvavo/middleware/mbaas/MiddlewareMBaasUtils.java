/*
 * Helpers for identity-provider and gateway settings. The three validateIdentityProviderChanges
 * overloads form a chain. The thread-context variant checks that the service configures an
 * identity provider type and takes the gateway from the current thread's context. It then hands
 * off to the variant that asks the factory for a provider and lets that provider return an updated
 * service. The remaining methods each read one value from environment configuration, the thread
 * context or the gateway library, and fall back to false, null, "" or 0 when the value is absent.
 */
package com.solvavo.middleware.mbaas;

import com.wellato.api.gateway.core.IGateway;
import com.wellato.api.gateway.util.GatewayUtil;
import com.solvavo.middleware.common.KonyThreadContext;
import com.solvavo.middleware.common.KonyThreadLocal;
import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.exceptions.MBaaSException;
import com.solvavo.middleware.factory.KonyAppFactory;
import com.solvavo.middleware.identityproviders.MBaaSIdentityProvider;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.IKonyAppRegistryRead;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.net.URISyntaxException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class MiddlewareMBaasUtils {	
	
	private static final Logger logger = Logger.getLogger(MiddlewareMBaasUtils.class);
	
	public static Service validateIdentityProviderChanges(IGateway gateway, Service service) throws MBaaSException{
		// Passes no request headers on to the provider lookup.
		return validateIdentityProviderChanges( gateway,  service, null);
	}
	
	public static Service validateIdentityProviderChanges(IGateway gateway, Service service, Map<String, Object> requestHeaderMap) throws MBaaSException{
		//If Identity provider type settings are changed then the configurations are validated in this step.
		MiddlewareUtils.logDebug(logger, "Validating the Identity Provider Type in Service Def");
		MBaaSIdentityProvider identityProvider = KonyAppFactory
										.getIdentityProviderInstance(service, requestHeaderMap);
		// With no provider for this service the input service is returned unchanged; otherwise the
		// provider's result replaces it.
		if (identityProvider != null){
			service = identityProvider.popoulateIdentityProviderChanges(gateway);
		}
		return service;
	}
	
	public static Service validateIdentityProviderChanges(Service service, Map<String, Object> requestHeaderMap) throws MBaaSException{
		// Needs both a configured provider type and a gateway wrapper on the current thread's
		// context; if either is missing the service comes back as passed in.
		if(MiddlewareMBaasUtils.hasIdentityProviderType(service)){
			MiddlewareUtils.logDebug(logger, "Service has Identity Provider Settings");
			MBAASGateWayWrapper gatewayWrapper = KonyThreadLocal.getKonyThreadContext().getMbaasGateWayWrapper();
			if(gatewayWrapper != null){
				service = MiddlewareMBaasUtils.validateIdentityProviderChanges(
						gatewayWrapper.getGateway(), service, requestHeaderMap);
			}
		}else{
			MiddlewareUtils.logDebug(logger, "Service doesn't have Identity Provider Settings");
		}
		return service;
	}
	
	public static String getAccountsLoginURL() {
		String srcURL = EnvironmentFactory.getConfigPropValue(Environment.ENV_COFIG_PROPS.AUTH_URL.name());
		StringBuilder accountsLoginURL = new StringBuilder();
		int protocolIndex = srcURL.indexOf("//") + 2;
		String protocol = srcURL.substring(0, protocolIndex);
		String domain = srcURL.substring(protocolIndex);
		accountsLoginURL.append(protocol).append("accounts").append(".").append(domain).append("/").append("login");
		return accountsLoginURL.toString();
	}

	public static boolean hasIdentityProviderType(Service service){
		boolean hasIdentityProvider = false;
		String providerType = service.getServiceConfig()
				.getConfigParamValue("identityProviderType");

		// A blank or missing identityProviderType parameter means no provider is configured.
		if (StringUtils.isNotBlank(providerType)) {
			hasIdentityProvider = true;
		}
		return hasIdentityProvider;
	}

	public static boolean hasIdentityProviderType(String appId,String serviceId) throws AppRegistryException{
		boolean hasIdentityProvider = false;
		IKonyAppRegistryRead readRegistry = IKonyAppRegistryRead.InstanceManager.getInstance();

		Service service = readRegistry.getService(appId, serviceId);
		// A service unknown to the registry counts as having no identity provider.
		if(service != null){
			hasIdentityProvider = hasIdentityProviderType(service);
		}
		return hasIdentityProvider;
	}
	
	public static boolean isMBaaSEnabled(){
		return StringUtils.isNotBlank(EnvironmentFactory
				.getConfigPropValue(Environment.ENV_COFIG_PROPS.AUTH_URL.name()));
	}

	public static String getMBAASTenantId(){
		MBAASGateWayWrapper gateWayWrapper = KonyThreadContext.getInstance().getMbaasGateWayWrapper();
		// Null when the thread has no gateway wrapper or the wrapper has no gateway config.
		if(gateWayWrapper != null && gateWayWrapper.getGatewayConfig() != null){
			return gateWayWrapper.getGatewayConfig().getTenant();
		}
		return null;
	}

	public static String getGatewayVersion() throws URISyntaxException{
		String gwVersion = GatewayUtil.getVersion();
		return StringUtils.isNotBlank(gwVersion) ? gwVersion : "";
	}
	
	/*
	 * If the capacity mentioned in the property is invalid this method will return 0.
	 * 
	 * */
	public static int getGatewayCacheCapacity(){
		String cacheCapacity = EnvironmentFactory.getConfigPropValue(Environment.ENV_COFIG_PROPS.GATEWAY_CACHE_CAPACITY.name());
		// isNumeric accepts only digits, so signs, decimals and surrounding spaces give 0. A digit
		// string above Integer.MAX_VALUE still reaches Integer.valueOf, which throws
		// NumberFormatException.
		if (StringUtils.isNotBlank(cacheCapacity) && StringUtils.isNumeric(cacheCapacity)){
			return Integer.valueOf(cacheCapacity);
		}
		return 0;
	}
	
}
