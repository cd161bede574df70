/*
 * Prepares an outbound REST service call for an OAuth2 identity provider by adding an
 * Authorization header that carries a bearer access token. popoulateIdentityProviderChanges takes
 * the token from the request header map when the server-console header is set. Otherwise it takes
 * the token from the gateway's security attributes for the configured provider URL. It then writes
 * the header into the auth service's first header block through the inherited addServiceHeaders.
 * The no-argument constructor leaves the auth service and provider URL unset, so the flow depends
 * on the constructor that takes a Service.
 */
package com.solvavo.middleware.identityproviders.impl;

import com.wellato.api.gateway.core.IGateway;
import com.wellato.api.gateway.exception.GatewayException;
import com.solvavo.middleware.exceptions.MBaaSException;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class OAuth2IdentityProvider extends AbstractMBaaSIdentityProvider {
	
	private static final Logger logger = Logger.getLogger(OAuth2IdentityProvider.class);
	
	public OAuth2IdentityProvider() {}

	/**
	 * The superclass reads the provider URL and type from the service's configuration parameters
	 * before storing the service and header map.
	 */
	public OAuth2IdentityProvider(Service service, Map<String, Object> requestHeaderMap) {
		super(service, requestHeaderMap);
	}

	/**
	 * The method populates the OAuth2 changes in the required fields in the Service object. 
	 * And if not provided in the service request fetch the same from the OAuth2 attributes. 
	 * 
	 * @param gateway
	 * @return
	 * @throws MBaaSException
	 */
	@Override
	public Service popoulateIdentityProviderChanges(IGateway gateway) throws MBaaSException {
		Service service = getAuthService();
		Map<String, Object> sfdcValuesMap = getRequestHeaderMap();
		String accessTokenValue = null;
		// A null header map counts as having no server-console marker, so the token is then looked
		// up through the gateway.
		String serverConsoleTest = (sfdcValuesMap != null) ? (String) sfdcValuesMap.get("x-kony-server-console") : null;
		// Only JSON, plain XML, data adapter and in-process connector types pass; any other type
		// fails with code 17007 and status 401.
		if (isRestConnectorType()) {
			MiddlewareUtils.logDebug(logger, "Populating the changes for SFDC Rest Connector");
			if (StringUtils.isNotBlank(serverConsoleTest)) {
				MiddlewareUtils.logDebug(logger, "Access Token and Instance URL are fetched from Server Console");	
				accessTokenValue = (String) sfdcValuesMap.get("x-kony-sfdc-access-token");
			} else {
				MiddlewareUtils.logDebug(logger, "Access Token and Instance URL are fetched from MBaaS Backend Tokens");	
				sfdcValuesMap = getBackendTokens(gateway);	
				accessTokenValue = (String) sfdcValuesMap.get(AbstractMBaaSIdentityProvider.ACCESS_TOKEN_NAME);
			}
			// A blank or missing token from either source stops the call with a 401 rather than
			// sending an empty bearer header.
			if (StringUtils.isBlank(accessTokenValue)) {
				String errorCode = MBaaSException.MISSING_ACCESS_TOKEN;
				String errorMessage = MBaaSException.getErrorCodeMessage(errorCode);
				MiddlewareUtils.logError(logger, errorMessage);
				throw new MBaaSException(errorCode, errorMessage, 401);
			}
			service = populateRestServiceHeaders(service, accessTokenValue);
		} else {
			String errorCode = "17007";
			String errorMessage = MBaaSException.getErrorCodeMessage(errorCode);
			MiddlewareUtils.logError(logger, errorMessage);
			throw new MBaaSException(errorCode, errorMessage, 401);
		}
		return service;
	}
	
	/**
	 * The method returns the OAuth2 attributes from the Gateway for the OAuth2 Identity Provider URL. 
	 * 
	 * @param gateway
	 * @return
	 * @throws MBaaSException
	 */
	@Override
	public Map<String, Object> getBackendTokens(IGateway gateway) throws MBaaSException{
		
		MiddlewareUtils.logDebug(logger, "Getting the Auth Token Values Map");
		Map<String, Object> tokenValues = new HashMap<String, Object>();
		if (gateway != null) {
			try {
				// Unlike the superclass, which asks the gateway for a backend token, this override
				// reads the security attributes for the provider URL. A null gateway returns an
				// empty map, which then fails the blank-token check.
				tokenValues = gateway.getSecurityAttributes(this.getProviderURL(), false);
			} catch (GatewayException e) {
				String errorCode = "17009";
				String errorMessage = MBaaSException.getErrorCodeMessage(errorCode);
				MiddlewareUtils.maskTrace(errorMessage, e);
				throw new MBaaSException(errorCode, errorMessage, 401, e);
			} catch (Exception e) {
				String errorCode = MBaaSException.ERROR_VALIDATING_AUTH_TOKEN;
				String errorMessage = MBaaSException.getErrorCodeMessage(errorCode);
				errorMessage = MessageFormat.format(errorMessage, this.getProviderURL());
				MiddlewareUtils.maskTrace(errorMessage, e);
				throw new MBaaSException(errorCode, errorMessage, 401, e);			}
		}
		return tokenValues;
	}
	


	
	private Service populateRestServiceHeaders(Service service, String authTokenValue) {
		MiddlewareUtils.logDebug(logger, "Populating the SFDC Rest Header values");
		// Replaces any existing header named Authorization, ignoring case; for token abc the value
		// becomes "Bearer abc", tagged as a request header.
		return addServiceHeaders(service, AUTH_REQUEST_HEADER_NAME, AUTHORIZATION_REQUEST_HEADER_VALUE_PREFIX
				+ authTokenValue, "request");

	}

}
