package com.solvavo.middleware.identityproviders;

import com.wellato.api.gateway.core.IGateway;
import com.solvavo.middleware.exceptions.MBaaSException;
import com.solvavo.middleware.registry.vo.Service;

import java.util.Map;

public interface MBaaSIdentityProvider {
	
	public enum CONNECTOR_TYPE_ENUM {
		
		jsonConnector, 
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
		inProcConnector;
		
	}
	
	public enum IDENTITY_PROVIDER_TYPE_ENUM {
		
		Salesforce, sky, oauth2;
		
	}
	
	public final static String IDENTITY_PROVIDER = "identityProvider";
	public final static String IDENTITY_PROVIDER_TYPE = "identityProviderType";
	
	/**
	 * The method returns the identity provider type from the Service configuration parameters.
	 * 
	 * @param service
	 * @return
	 */
	public String getIdentityProviderType(Service service);
	
	/**
	 * The method returns the identity provider URL from the service configuration parameters.
	 * 
	 * @param service
	 * @return
	 */
	public String getIdentityProviderURL(Service service);
	
	/**
	 * The method returns the auth token attributes from the gateway for the corresponding 
	 * Identity provider URL. 
	 * 
	 * @param gateway
	 * @return
	 * @throws MBaaSException
	 */
	public Map<String, Object> getBackendTokens(IGateway gateway) throws MBaaSException;
	
	/**
	 * The method populates the changes in the required fields in the Service object. 
	 * 
	 * @param gateway
	 * @return
	 * @throws MBaaSException
	 */
	public Service popoulateIdentityProviderChanges(IGateway gateway) throws MBaaSException;
	
	/**
	 * The method adds the headers fields for the service object.
	 * 
	 * @param service
	 * @param headerName
	 * @param headerValue
	 * @param headerType
	 * @return
	 */
	public Service addServiceHeaders(Service service, String headerName, String headerValue,String headerType);
	
	/**
	 * The method adds the param fields for the service object.
	 * 
	 * @param name
	 * @param value
	 * @return
	 */
	public Service addServiceInput(String name, String value);

}
