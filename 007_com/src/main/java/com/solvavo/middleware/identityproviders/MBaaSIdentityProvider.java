package com.solvavo.middleware.identityproviders;

import com.wellato.api.gateway.Gateway;
import com.solvavo.middleware.exceptions.MBaaSException;
import com.solvavo.middleware.registry.vo.Service;

import java.util.Map;

/**
 * This class contains the basic framework for those Authentication methods which
 * has tokens in claim and does not have apis exposed as per SP.
 * This is Base class which needs to extended for the various Auth Provider
 * implementations.
 * 
 *
 */
public interface MBaaSIdentityProvider {
	
	
	public static final String IDENTITY_PROVIDER = "identityProvider";
	public static final String IDENTITY_PROVIDER_TYPE = "identityProviderType";
	
	
	public enum IDENTITY_PROVIDER_TYPE_ENUM {Salesforce,sky,oauth2};
	public enum CONNECTOR_TYPE_ENUM  {jsonConnector,
										soapserviceConnector,
										plainxmlserviceConnector,
										javaConnector,
										javaConnector2,
										scraperConnector,
										CompositeConnector,
										LoopingConnector,
										sapConnector,
										siebelConnector,
										jmsConnector,
										dataAdapterConnector,
										inProcConnector,
										APIProxyConnector,
										javaScriptConnector,
										storageConnector};
	
	public String getIdentityProviderType(Service authService);
	
	public String getIdentityProviderURL(Service authService);
	
	public Map<String,Object> getBackendTokens(Gateway gatewayObj) throws MBaaSException;
	
	public Service popoulateIdentityProviderChanges(Gateway gatewayObj)throws MBaaSException;
	
	public Service addServiceHeaders(Service authService,String headerName,String headerValue, String source);

	public Service addServiceInput(String parameterName, String parameterValue);


}
