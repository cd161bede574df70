/*
 * Injects an OAuth2 bearer token into REST-style backend services. The token comes first from the
 * request headers when the call carries the server console marker, and otherwise from the
 * gateway's security attributes for the configured provider. The token becomes an Authorization
 * header on the stored service. Non-REST services are returned untouched with an info log.
 */
package com.solvavo.middleware.identityproviders.impl;

import com.wellato.api.gateway.Gateway;
import com.wellato.api.gateway.GatewayException;
import com.solvavo.middleware.exceptions.MBaaSException;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This class contains the  methods for the various uses cases in Auth Provider
 * Implementations.
 * 
 *
 */
public class OAuth2IdentityProvider extends AbstractMBaaSIdentityProvider {
	
	private static final Logger LOGGER = Logger.getLogger(OAuth2IdentityProvider.class);
	
	public OAuth2IdentityProvider() {
		//Empty Constructor
	}
	
	public OAuth2IdentityProvider(Service authService,Map<String, Object> requestHeaderMap) {
		super(authService,requestHeaderMap);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solvavo.middleware.identityproviders.MBaaSIdentityProvider#
	 * popoulateIdentityProviderChanges(com.wellato.api.gateway.Gateway)
	 */
	@Override
	public Service popoulateIdentityProviderChanges(Gateway gatewayObj) throws MBaaSException {
		Service authService = getAuthService();
		Map<String, Object> requestHeadersMap = getRequestHeaderMap();
		String azAccessTokenValue = null;
		if (isRestConnectorType()) {
			LOGGER.debug("Populating the changes for SFDC Rest Connector");
			// The console token is read only when the x-kony-server-console header is present,
			// whatever its value.
			if(requestHeadersMap!=null && requestHeadersMap.containsKey("x-kony-server-console")){
				LOGGER.debug("Access Token and Instance URL are fetched from Server Console");
				azAccessTokenValue = (String)requestHeadersMap.get("x-kony-oauth2-access-token");
			}
			// Falling back reassigns only the local map, and the stored request headers stay as
			// they were. With a null gateway the map is empty, so the check below fails.
			if (StringUtils.isBlank(azAccessTokenValue)) {
				LOGGER.debug("Access Token and Instance URL are fetched from MBaaS Backend Tokens");
				requestHeadersMap = getBackendTokens(gatewayObj);
				azAccessTokenValue = (String)requestHeadersMap.get(ACCESS_TOKEN_NAME);
			}
			// Either source may leave the token blank; the call then stops with
			// MISSING_ACCESS_TOKEN and HTTP 401 before any header is touched.
			if(StringUtils.isBlank(azAccessTokenValue)){
				String errorCode = MBaaSException.MISSING_ACCESS_TOKEN;
				String errorMsg = MBaaSException.getErrorCodeMessage(errorCode);
				LOGGER.error(errorMsg);
				throw new MBaaSException(errorCode,errorMsg,HttpServletResponse.SC_UNAUTHORIZED);
			}
			// The returned service is the stored one, now carrying the header.
			authService = populateRestServiceHeaders(authService, azAccessTokenValue);
		}else{
			LOGGER.info("Backend tokens are not supported for this service type : "+getAuthService().getServiceType());
		}
		return authService;
	}
	
	/**
	 * Follows the same flow as the inherited version, except that the 17009 message is not
	 * formatted with the gateway's error code.
	 */
	@Override
	public Map<String,Object> getBackendTokens(Gateway gatewayObj)
			throws MBaaSException {
		LOGGER.debug("Getting the Auth Token Values Map");
		Map<String, Object> tokenValuesMap = new HashMap<String, Object>();
		if (gatewayObj != null) {
			try {
				tokenValuesMap = gatewayObj.getSecurityAttributes(
						getProviderURL(), false);
			} catch (GatewayException gatewayException) {
				String errorCode = "17009";
				String errorMsg = MBaaSException.getErrorCodeMessage(errorCode);
				MiddlewareUtils.maskTrace(errorMsg, gatewayException);
				throw new MBaaSException(errorCode, errorMsg,
						HttpServletResponse.SC_UNAUTHORIZED, gatewayException);
			} catch (Exception e) {
				String errorCode = MBaaSException.ERROR_VALIDATING_AUTH_TOKEN;
				String errorMsg = MBaaSException.getErrorCodeMessage(errorCode);
				errorMsg = MessageFormat.format(errorMsg, getProviderURL());
				MiddlewareUtils.maskTrace(errorMsg, e);
				throw new MBaaSException(errorCode, errorMsg,
						HttpServletResponse.SC_UNAUTHORIZED, e);
			}
		}
		return tokenValuesMap;
	}
	
	
	/**
	 * This method if responsible for populating the headers for REST service call
	 * @param authService
	 * @param authTokenValue
	 * @return
	 */
	private Service populateRestServiceHeaders(Service authService, String authTokenValue) {
		// Sets or replaces the Authorization header with the request source, so token abc gives
		// Bearer abc.
		LOGGER.debug("Populating the SFDC Rest Header values");
		return addServiceHeaders(authService, AUTH_REQUEST_HEADER_NAME,
				AUTHORIZATION_REQUEST_HEADER_VALUE_PREFIX
						+ authTokenValue, "request");
	}

}
