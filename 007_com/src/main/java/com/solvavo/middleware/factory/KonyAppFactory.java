/*
 * Static factory that hands the middleware its pluggable parts. The session manager, NDC builder,
 * DC filter action and log service are each chosen from one environment flag: memcache versions
 * when memcache is enabled, HTTP session versions otherwise. Identity providers are picked from a
 * service's configured provider type, and request parsers from the format type derived from the
 * request URI and context path. The class holds no state of its own, so each call consults the
 * environment or its inputs afresh.
 */
package com.solvavo.middleware.factory;

import com.solvavo.middleware.cache.IKonyCache;
import com.solvavo.middleware.common.BaseSessionManager;
import com.solvavo.middleware.common.HttpDCFilterAction;
import com.solvavo.middleware.common.HttpNDCBuilder;
import com.solvavo.middleware.common.NoSessionDistributionManager;
import com.solvavo.middleware.common.IKonyDCFilterAction;
import com.solvavo.middleware.common.MemCacheDCFilterAction;
import com.solvavo.middleware.common.MemCacheNDCBuilder;
import com.solvavo.middleware.common.SessionDistributionManager;
import com.solvavo.middleware.common.NDCBuilder;
import com.solvavo.middleware.connectors.logservice.HttpSessionLogService;
import com.solvavo.middleware.connectors.logservice.ILogService;
import com.solvavo.middleware.connectors.logservice.MemCacheLogService;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.exceptions.MBaaSException;
import com.solvavo.middleware.identityproviders.MBaaSIdentityProvider;
import com.solvavo.middleware.identityproviders.impl.OAuth2IdentityProvider;
import com.solvavo.middleware.identityproviders.impl.SKYRestMBaaSIdentityProvider;
import com.solvavo.middleware.identityproviders.impl.SalesForceMBaaSIdentityProvider;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.impl.KonyAppCache;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.request.parser.BinaryRequestParser;
import com.solvavo.middleware.request.parser.IntegrationRequestParser;
import com.solvavo.middleware.request.parser.MetadataRequestparser;
import com.solvavo.middleware.request.parser.ObjectsRequestParser;
import com.solvavo.middleware.request.parser.OperationsRequestParser;
import com.solvavo.middleware.request.parser.RequestParser;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Factory class for Middleware Framework.
 */
public class KonyAppFactory {

	private static final Logger LOGGER = Logger.getLogger(KonyAppFactory.class);

	/**
	 * Synchronized on the class; it builds nothing itself and returns whatever
	 * KonyAppCache.getInstance holds, narrowed to KonyAppCache.
	 */
	public static synchronized IKonyCache getKonyCacheInstance() {
		LOGGER.debug("HashMap Cache instance is created for service loading...");
		// The installed app cache is a KonyAppCache, which is also an IKonyCache.
		return (KonyAppCache) KonyAppCache.getInstance();
	}

	/**
	 * Chooses a provider from the service's "identityProviderType" config value, compared without
	 * regard to case against the enum names. A blank or unrecognized type returns null, so callers
	 * have to check for null. This entry point has no request, so the providers get none
	 * (MiddlewareMBaasUtils.getIdentityProviderInstance is the one that passes the request).
	 */
	public static MBaaSIdentityProvider getIdentityProviderInstance(Service service,
			Map<String, Object> requestHeaderMap) throws MBaaSException {
		MBaaSIdentityProvider mbaasProviderType = null;
		// The service and its config must be non-null; only this config value decides the
		// provider.
		String providerType = service.getServiceConfig().getConfigParamValue("identityProviderType");
		if (StringUtils.isNotBlank(providerType)) {
			LOGGER.debug("Identity Provider Type is :" + providerType);
			// Names are checked in the order Salesforce, sky, oauth2 and the first match wins;
			// each provider receives the service and header map.
			if (MBaaSIdentityProvider.IDENTITY_PROVIDER_TYPE_ENUM.Salesforce.toString().equalsIgnoreCase(providerType)) {
				mbaasProviderType = new SalesForceMBaaSIdentityProvider(service, requestHeaderMap, null);
			} else if (MBaaSIdentityProvider.IDENTITY_PROVIDER_TYPE_ENUM.sky.toString().equalsIgnoreCase(providerType)) {
				mbaasProviderType = new SKYRestMBaaSIdentityProvider(service, requestHeaderMap, null);
			} else if (MBaaSIdentityProvider.IDENTITY_PROVIDER_TYPE_ENUM.oauth2.toString().equalsIgnoreCase(providerType)) {
				mbaasProviderType = new OAuth2IdentityProvider(service, requestHeaderMap, null);
			}
		}
		return mbaasProviderType;
	}

	/**
	 * Returns the shared singleton of the chosen manager, unlike the methods below, which build a
	 * new object on each call.
	 */
	public static BaseSessionManager getSessionManagerInstance() {
		BaseSessionManager sessionManager = null;
		// The memcache flag is read on every call, so results follow the current environment.
		if (EnvironmentFactory.getEnvironment().isMemCacheEnabled()) {
			LOGGER.debug("Memcache is Enabled and Memcache Session Management instance is created");
			sessionManager = SessionDistributionManager.getInstance();
		} else {
			LOGGER.debug("Http Session Management is Enabled");
			sessionManager = NoSessionDistributionManager.getInstance();
		}
		return sessionManager;
	}

	/**
	 * Memcache on gives MemCacheNDCBuilder, off gives HttpNDCBuilder, with a fresh builder each
	 * call.
	 */
	public static NDCBuilder getNDCBuilder() {
		NDCBuilder ndcBuilder = null;
		if (EnvironmentFactory.getEnvironment().isMemCacheEnabled()) {
			LOGGER.debug("Memcache is Enabled and Memcache Session Management instance is created");
			ndcBuilder = new MemCacheNDCBuilder();
		} else {
			LOGGER.debug("Http Session Management is Enabled");
			ndcBuilder = new HttpNDCBuilder();
		}
		return ndcBuilder;
	}

	/**
	 * The same flag decides between MemCacheDCFilterAction and HttpDCFilterAction, with a new one
	 * each call.
	 */
	public static IKonyDCFilterAction getDCFilterAction() {
		IKonyDCFilterAction dcFilter = null;
		if (EnvironmentFactory.getEnvironment().isMemCacheEnabled()) {
			LOGGER.debug("Memcache is Enabled and Memcache Session Management instance is created");
			dcFilter = new MemCacheDCFilterAction();
		} else {
			LOGGER.debug("Http Session Management is Enabled");
			dcFilter = new HttpDCFilterAction();
		}
		return dcFilter;
	}

	/**
	 * Memcache on gives MemCacheLogService, off gives HttpSessionLogService, with a new instance
	 * per call.
	 */
	public static ILogService getLogService() {
		ILogService logService = null;
		if (EnvironmentFactory.getEnvironment().isMemCacheEnabled()) {
			LOGGER.debug("Memcache is Enabled and Memcache Session Management instance is created");
			logService = new MemCacheLogService();
		} else {
			LOGGER.debug("Http Session Management is Enabled");
			logService = new HttpSessionLogService();
		}
		return logService;
	}

	/**
	 * It returns respective implementation of Request parser based on the
	 * request URI.
	 * 
	 * @param requestURI
	 * @param contextPath
	 * @return RequestParser
	 * @throws AppRegistryException
	 */
	public static RequestParser getRequestParser(String requestURI, String contextPath) throws AppRegistryException {
		// The format type comes from the URI and context path; the switch then maps each of the
		// five handled types to a new parser.
		RequestParser.RequestFormatType requestFormatType = RequestParser.RequestFormatType.getObjectTypeByUri(requestURI, contextPath);
		switch (requestFormatType) {
		case binary:
			LOGGER.debug("created BinaryRequestParser for the uri: "+requestURI);
			return new BinaryRequestParser();
		case objects:
			LOGGER.debug("created ObjectsRequestParser for the uri: "+requestURI);
			return new ObjectsRequestParser();
		case operations:
			LOGGER.debug("created OperationsRequestParser for the uri: "+requestURI);
			return new OperationsRequestParser();
		case integration:
			LOGGER.debug("created IntegrationRequestParser for the uri: "+requestURI);
			return new IntegrationRequestParser();
		case objectMetadata:
			LOGGER.debug("created MetadataRequestparser for the uri: "+requestURI);
			return new MetadataRequestparser();
		// Any other format type yields null, so callers must check for it before parsing.
		default:
			return null;
		}
	}

}
