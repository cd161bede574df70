/*
 * Copies a set of headers onto REST-style backend services. When the request carries the server
 * console marker and a konysap-session-key header, the request headers themselves are copied.
 * Otherwise the gateway's security attributes for the provider are copied instead.
 */
package com.solvavo.middleware.identityproviders.impl;

import com.wellato.api.gateway.Gateway;
import com.solvavo.middleware.exceptions.MBaaSException;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This class contains the  methods for the various uses cases in Auth Provider
 * Implementations.
 * 
 *
 */
public class SKYRestMBaaSIdentityProvider extends
		AbstractMBaaSIdentityProvider {
	
	private static final Logger LOGGER = Logger.getLogger(SKYRestMBaaSIdentityProvider.class);
	
	public SKYRestMBaaSIdentityProvider() {
		//Empty Constructor
	}

	public SKYRestMBaaSIdentityProvider(Service authService,
			Map<String, Object> requestHeaderMap) {
		super(authService,requestHeaderMap);
	}
	
	/**
	 * @param headerValueMap
	 */
	private Service populateRestServiceHeaders(Map<String,Object> headerValueMap) {
		Service authService = getAuthService();
		LOGGER.debug("Populating the SKY Rest Header values");
		// Every entry except Content-Length and user-agent, matched by name without regard to
		// case, becomes a request-source header. Values are cast to String, so a non-string value
		// throws ClassCastException.
		for (String headerName : headerValueMap.keySet()) {
			if (!headerName.equalsIgnoreCase("Content-Length") && !headerName.equalsIgnoreCase("user-agent")) {
				addServiceHeaders(authService, headerName,
						(String)headerValueMap.get(headerName), "request");
			}
		}
		return authService;
	}
    
    @Override
	public Service popoulateIdentityProviderChanges(Gateway gatewayObj) throws MBaaSException {
    	Service authService = getAuthService();
    	
    	Map<String,Object> headerValueMap = getRequestHeaderMap();
        if(isRestConnectorType()){
        	String konySapSessionKey = null;
        	LOGGER.debug("Populating the changes for SKY Rest Connector");
        	if(headerValueMap!=null && headerValueMap.containsKey("x-kony-server-console")){
        		LOGGER.debug("Required Headers are fetched from Server Console");
            	// Keys are lower-cased so the session key is found however the client spelled it,
            	// and those lower-cased names are the ones copied as headers.
            	headerValueMap = MiddlewareUtils.convertToLowerCaseMap(headerValueMap);
            	konySapSessionKey =  (String)headerValueMap.get("konysap-session-key");
        	}
        	// A blank or absent session key discards the request headers entirely in favour of the
        	// backend tokens; a null gateway then gives an empty map and no headers.
        	if(StringUtils.isBlank(konySapSessionKey)){
        		headerValueMap = getBackendTokens(gatewayObj);
        		LOGGER.debug("Required Headers are fetched from MBaaS Backend Tokens");
        	}
        	authService = populateRestServiceHeaders(headerValueMap);
        }else{
    		LOGGER.info("Backend tokens are not supported for this service type : "+getAuthService().getServiceType());
    	}
		return authService;
	}

}
