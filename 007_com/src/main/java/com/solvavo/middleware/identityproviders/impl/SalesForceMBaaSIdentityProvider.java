/*
 * Points REST-style Salesforce services at the caller's org by adding a bearer Authorization
 * header and rewriting the endpoint with the instance URL. The token and URL come from x-kony-sfdc
 * request headers when the server console marker is present, and otherwise from the gateway's
 * security attributes. Each missing value stops the call with its own 401 error.
 */
package com.solvavo.middleware.identityproviders.impl;

import com.wellato.api.gateway.Gateway;
import com.solvavo.middleware.exceptions.MBaaSException;
import com.solvavo.middleware.registry.vo.ConfigParam;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This class contains the  methods for Salesforce identity provider
 * 
 *
 */
public class SalesForceMBaaSIdentityProvider extends
		AbstractMBaaSIdentityProvider {
	
	private static final Logger LOGGER = Logger.getLogger(SalesForceMBaaSIdentityProvider.class);
	/**
	 * Key of the instance URL among the backend tokens.
	 */
	private static final String SFDC_REST_INSTANCE_URL = "instance_url";
	
	public SalesForceMBaaSIdentityProvider() {
		//Empty Constructor
	}

	public SalesForceMBaaSIdentityProvider(Service authService,
			Map<String, Object> requestHeaderMap) {
		super(authService, requestHeaderMap);
	}
	
	@Override
	public Service popoulateIdentityProviderChanges(Gateway gatewayObj) throws MBaaSException {
		Service authService = getAuthService();
		Map<String, Object> responseHeadersMap = getRequestHeaderMap();
		String instanceURL = null;
		String azAccessTokenValue = null;
		if (isRestConnectorType()) {
			LOGGER.debug("Populating the changes for SFDC Rest Connector");
			if(responseHeadersMap!=null && responseHeadersMap.containsKey("x-kony-server-console")){
				LOGGER.debug("Fetching Access Token and Instance URL from Server Console headers");
				azAccessTokenValue = (String)responseHeadersMap.get("x-kony-sfdc-access-token");
				instanceURL =  (String)responseHeadersMap.get("x-kony-sfdc-instance-url");
			}
			// The backend is consulted only when both console values are blank. If the console
			// gave just one, the other is not looked up and the checks below fail on it; for
			// example, a token without a URL ends in MISSING_INSTANCE_URL.
			if (StringUtils.isBlank(azAccessTokenValue)
					&& StringUtils.isBlank(instanceURL)) {
				LOGGER.debug("Fetching Access Token and Instance URL from Backend Tokens in Claims");
				responseHeadersMap = getBackendTokens(gatewayObj);
				instanceURL = (String) responseHeadersMap.get(SFDC_REST_INSTANCE_URL);
				azAccessTokenValue = (String) responseHeadersMap.get(ACCESS_TOKEN_NAME);
			}
			// Both blank gives 17008; one blank gives MISSING_ACCESS_TOKEN or
			// MISSING_INSTANCE_URL, with the token checked first.
			if(StringUtils.isBlank(azAccessTokenValue) && StringUtils.isBlank(instanceURL)){
				String errorCode = "17008";
				String errorMsg = MBaaSException.getErrorCodeMessage(errorCode);
				LOGGER.error(errorMsg);
				throw new MBaaSException(errorCode,errorMsg,HttpServletResponse.SC_UNAUTHORIZED);
			}
			if (StringUtils.isBlank(azAccessTokenValue)) {
				String errorCode = MBaaSException.MISSING_ACCESS_TOKEN;
				String errorMsg = MBaaSException.getErrorCodeMessage(errorCode);
				LOGGER.error(errorMsg);
				throw new MBaaSException(errorCode, errorMsg,
						HttpServletResponse.SC_UNAUTHORIZED);
			}
			if (StringUtils.isBlank(instanceURL)) {
				String errorCode = MBaaSException.MISSING_INSTANCE_URL;
				String errorMsg = MBaaSException.getErrorCodeMessage(errorCode);
				LOGGER.error(errorMsg);
				throw new MBaaSException(errorCode, errorMsg, HttpServletResponse.SC_UNAUTHORIZED);
			}
			// Both steps edit the same stored service, and the header is written before the
			// endpoint.
			authService = populateRestServiceHeaders(authService, azAccessTokenValue);
			authService = populateEndPointUrl(authService,instanceURL);
		}else{
			LOGGER.info("Backend tokens are not supported for this service type : "+getAuthService().getServiceType());
		}
		return authService;
	}
	
	/**
	 * This method if responsible for populating the endpointURL value provided
	 * @param authService
	 * @param instanceURL
	 * @return
	 */
	private Service populateEndPointUrl(Service authService,
			String instanceURL){
		LOGGER.debug("Populating the Instance URL in the Endpoint URL");
		// Needs an endpointUrl config param, since its value is read straight away; a blank value
		// leaves the endpoint as it is.
		ConfigParam endpointParam = authService.getServiceConfig().getConfigParam("endpointUrl");
		String endpointurl = endpointParam.getValue();
		if (StringUtils.isNotBlank(endpointurl)) {
			// The new URL comes from MiddlewareUtils.replaceHostNameInURL applied to the
			// configured endpoint and the instance URL. It is written back into the same param
			// object before that object is added to the config's list.
			String newEndpointurl = MiddlewareUtils.replaceHostNameInURL(endpointurl, instanceURL);
			endpointParam.setValue(newEndpointurl);
			authService.getServiceConfig().getServiceConfig().add(endpointParam);
		}
		return authService;
	}
	
	/**
	 * This method if responsible for populating the headers for REST service call
	 * @param authService
	 * @param authTokenValue
	 * @return
	 */
	private Service populateRestServiceHeaders(Service authService, String authTokenValue) {
		// Sets or replaces Authorization with Bearer plus the token, marked with the request
		// source.
		LOGGER.debug("Populating the SFDC Rest Header values");
		return addServiceHeaders(authService, AUTH_REQUEST_HEADER_NAME,
				AUTHORIZATION_REQUEST_HEADER_VALUE_PREFIX
						+ authTokenValue, "request");
	}

}
