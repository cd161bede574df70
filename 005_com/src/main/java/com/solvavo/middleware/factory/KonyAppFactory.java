/*
 * Chooses the implementation classes the middleware uses for caching, identity providers, session
 * management, NDC building, DC filtering and logging, based on configuration. Everything is
 * static, so callers use the class directly. The identity provider is chosen from the service's
 * "identityProviderType" config value. The session manager, NDC builder, DC filter action and log
 * service are chosen by asking EnvironmentFactory.getEnvironment().isMemCacheEnabled() on every
 * call, so each result follows the environment at the moment of the call. Only the session manager
 * and the cache come back as shared getInstance objects; the other three are built new on each
 * call.
 */
package com.solvavo.middleware.factory;

import com.solvavo.middleware.cache.IKonyCache;
import com.solvavo.middleware.common.BaseSessionManager;
import com.solvavo.middleware.common.HttpDCFilterAction;
import com.solvavo.middleware.common.HttpNDCBuilder;
import com.solvavo.middleware.common.HttpSessionManager;
import com.solvavo.middleware.common.IKonyDCFilterAction;
import com.solvavo.middleware.common.MemCacheDCFilterAction;
import com.solvavo.middleware.common.MemCacheNDCBuilder;
import com.solvavo.middleware.common.MemCacheSessionManager;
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
import com.solvavo.middleware.registry.impl.KonyAppCache;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.text.MessageFormat;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**Factory Class to return appropriate implementation of classes based on the
 * deployed platform
 * 
 */
public class KonyAppFactory {

	private static Logger logger = Logger.getLogger(KonyAppFactory.class);
	/**
	 * Read once when the class loads, so the guarded debug calls below keep the logger level from
	 * that moment and ignore later level changes.
	 */
	private static boolean isDebugEnabled = logger.isDebugEnabled();
	
	/**
	 * Method to  get the Singleton instance of the cache.
	 * 
	 * @return IKonyCache
	 */
	public static synchronized IKonyCache getKonyCacheInstance() {
		// The synchronized modifier takes the class lock, so concurrent callers run one at a time.
		// The result is whatever KonyAppCache.getInstance returns, with no memcache check, unlike
		// the getters below.
		IKonyCache konyCache = null;

    	MiddlewareUtils.logDebug(logger," HashMap Cache instance is created for service loading...");
		konyCache = KonyAppCache.getInstance();
		return konyCache;
	}
	
   /**
    * Method to get the identity provider instance configured for a service
    *  
    * @param service
    * @param requestHeaderMap
    * @return the identity provider, or null if the service has no provider type configured
    * @throws MBaaSException if the configured provider type is unknown
    */
	public static MBaaSIdentityProvider getIdentityProviderInstance(Service service, Map<String, Object> requestHeaderMap)
	        throws MBaaSException 
	{
	    // Stays null when the "identityProviderType" value is blank or missing, because the whole
	    // match block is skipped. Callers must therefore handle a null return for services without
	    // a provider.
	    MBaaSIdentityProvider mbaasProviderType = null;
        // Get identity provider of a service
		String providerType = service.getServiceConfig().getConfigParamValue("identityProviderType");
		if (StringUtils.isNotBlank(providerType)) {
            MiddlewareUtils.logDebug(logger,"Identity Provider Type is :" + providerType);
			// Each branch compares the configured value, ignoring case, with the toString of one
			// enum constant. For example, "OAUTH2" selects OAuth2IdentityProvider. Each provider
			// is built from the same service and request header map.
			if (MBaaSIdentityProvider.IDENTITY_PROVIDER_TYPE_ENUM.Salesforce
			        .toString().equalsIgnoreCase(providerType)) {
			    mbaasProviderType = new SalesForceMBaaSIdentityProvider(service,
                        requestHeaderMap);
			} else if (MBaaSIdentityProvider.IDENTITY_PROVIDER_TYPE_ENUM.sky
                    .toString().equalsIgnoreCase(providerType)) {
                mbaasProviderType = new SKYRestMBaaSIdentityProvider(service,
                        requestHeaderMap);
            } else if (MBaaSIdentityProvider.IDENTITY_PROVIDER_TYPE_ENUM.oauth2
                    .toString().equalsIgnoreCase(providerType)) {
                mbaasProviderType = new OAuth2IdentityProvider(service,
                        requestHeaderMap);
            }
			
			// Reached only when the type is non-blank but matched no branch. The error template
			// gets the type as argument 0 and the "identityProvider" config value as argument 1,
			// and is thrown with status 401.
			if (mbaasProviderType == null) {
                String providerURL = service.getServiceConfig().getConfigParamValue(
                        "identityProvider");
                String errorCode = MBaaSException.INVALID_PROVIDER_TYPE;
                String errorMessage = MBaaSException
                        .getErrorCodeMessage(errorCode);
                errorMessage = MessageFormat.format(errorMessage,
                        providerType, providerURL);
                MiddlewareUtils.logError(logger,errorMessage);
                throw new MBaaSException(errorCode, errorMessage,
                        401);
			}
        }
		return mbaasProviderType;
	}
	
	
	
	/**
	 * Gives the instance of the session manager based on whether memcache is enabled
	 * 	 
	 */
	public static BaseSessionManager getSessionManagerInstance(){
		BaseSessionManager sessionManager=null;
		// The memcache flag is re-read on every call. Both branches return a getInstance result
		// rather than a new object, so repeated calls share one manager for each mode.
		if(EnvironmentFactory.getEnvironment().isMemCacheEnabled()){
			if(isDebugEnabled)
				logger.debug("Memcache is Enabled and Memcache Session Management instance is created");
			sessionManager=MemCacheSessionManager.getInstance();
		}else{
			if(isDebugEnabled)
				logger.debug("Http Session Management is Enabled");
			sessionManager=HttpSessionManager.getInstance();
		}
		return sessionManager;
	}
	
	
	/**
     * Gives the instance of NDCBuilder based on the Factory
     *   
     */
	public static NDCBuilder getNDCBuilder(){
		NDCBuilder ndcBuilder=null;
		// Same memcache switch as the session manager, but a new builder is created on every call,
		// so nothing is shared between callers.
		if(EnvironmentFactory.getEnvironment().isMemCacheEnabled()){
			if(isDebugEnabled)
				logger.debug("Memcache is Enabled and Memcache Session Management instance is created");
			ndcBuilder= new MemCacheNDCBuilder();
		}else{
			if(isDebugEnabled)
				logger.debug("Http Session Management is Enabled");
			ndcBuilder= new HttpNDCBuilder (); 
		}
		return ndcBuilder;
	}
	
	
	
	/**
     * Gives the instance of DCFilterAction based on the Factory
     *   
     */
	public static IKonyDCFilterAction getDCFilterAction(){
		IKonyDCFilterAction dcFilter=null;
		// A new filter action is created on each call, following the memcache flag as it stands
		// right now.
		if(EnvironmentFactory.getEnvironment().isMemCacheEnabled()){
			if(isDebugEnabled)
				logger.debug("Memcache is Enabled and Memcache Session Management instance is created");
			dcFilter = new MemCacheDCFilterAction();
		}else{
			if(isDebugEnabled)
				logger.debug("Http Session Management is Enabled");
			dcFilter = new HttpDCFilterAction(); 
		}
		return dcFilter;
	}
	

	/**
     * Gives the instance of LogService based on the Factory
     *   
     */
	public static ILogService getLogService(){
		ILogService logService=null;
		// A new log service is created on each call. The memcache flag selects the memcache-backed
		// or the HTTP-session-backed service.
		if(EnvironmentFactory.getEnvironment().isMemCacheEnabled()){
			if(isDebugEnabled)
				logger.debug("Memcache is Enabled and Memcache Session Management instance is created");
			logService = new MemCacheLogService();
		}else{
			if(isDebugEnabled)
				logger.debug("Http Session Management is Enabled");
			logService = new HttpSessionLogService(); 
		}
		return logService;
	}
	
}
