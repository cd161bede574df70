/*
 * Prepares a REST service call for a provider that needs both an access token and an instance URL.
 * The token becomes a bearer Authorization header, and the instance URL is applied to the
 * configured endpoint URL. Both values come from dedicated request headers when the server-console
 * header is present. Otherwise they come from the gateway's backend token map under access_token
 * and instance_url. Three blank checks run in order, so a missing pair, a missing token and a
 * missing URL each get their own error code.
 */
package com.solvavo.middleware.identityproviders.impl;

import com.wellato.api.gateway.core.IGateway;
import com.solvavo.middleware.exceptions.MBaaSException;
import com.solvavo.middleware.registry.vo.ConfigParam;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SalesForceMBaaSIdentityProvider extends AbstractMBaaSIdentityProvider {
	
	private static final Logger logger = Logger.getLogger(SalesForceMBaaSIdentityProvider.class);
	
	/**
	 * Key under which the gateway's backend token map holds the instance URL.
	 */
	private static final String SFDC_REST_INSTANCE_URL = "instance_url";
	
	public SalesForceMBaaSIdentityProvider() {}

	public SalesForceMBaaSIdentityProvider(Service service, Map<String, Object> requestHeaderMap) {
		super(service, requestHeaderMap);
	}

	/**
	 * The method populates the SalesForce changes in the required fields in the Service object. 
	 * And if not provided in the service request fetch the same from the SalesForce attributes. 
	 * 
	 * @param gateway
	 * @return
	 * @throws MBaaSException
	 */
	@Override
	public Service popoulateIdentityProviderChanges(IGateway gateway) throws MBaaSException {
		Service service = getAuthService();
		Map<String, Object> sfdcValuesMap = getRequestHeaderMap();
		String instanceUrl = null;
		String accessTokenValue = null;
		String serverConsoleTest = (sfdcValuesMap != null) ? (String) sfdcValuesMap.get("x-kony-server-console") : null;
		if (isRestConnectorType()) {
			MiddlewareUtils.logDebug(logger, "Populating the changes for SFDC Rest Connector");
			if (StringUtils.isNotBlank(serverConsoleTest)) {
				MiddlewareUtils.logDebug(logger, "Access Token and Instance URL are fetched from Server Console");	
				// In console mode both values come from their own request headers instead of the
				// token map.
				accessTokenValue = (String) sfdcValuesMap.get("x-kony-sfdc-access-token");
				instanceUrl = (String) sfdcValuesMap.get("x-kony-sfdc-instance-url");
			} else {
				MiddlewareUtils.logDebug(logger, "Access Token and Instance URL are fetched from MBaaS Backend Tokens");	
				sfdcValuesMap = getBackendTokens(gateway);	
				instanceUrl = (String) sfdcValuesMap.get(SFDC_REST_INSTANCE_URL);
				accessTokenValue = (String) sfdcValuesMap.get(AbstractMBaaSIdentityProvider.ACCESS_TOKEN_NAME);
			}
			// Both values blank gives code 17008; when only one is blank, the next two checks
			// report which one.
			if (StringUtils.isBlank(accessTokenValue) && StringUtils.isBlank(instanceUrl)) {
				String errorCode = "17008";
				String errorMessage = MBaaSException.getErrorCodeMessage(errorCode);
				MiddlewareUtils.logError(logger, errorMessage);
				throw new MBaaSException(errorCode, errorMessage, 401);
			}
			if (StringUtils.isBlank(accessTokenValue)) {
				String errorCode = MBaaSException.MISSING_ACCESS_TOKEN;
				String errorMessage = MBaaSException.getErrorCodeMessage(errorCode);
				MiddlewareUtils.logError(logger, errorMessage);
				throw new MBaaSException(errorCode, errorMessage, 401);
			}
			if (StringUtils.isBlank(instanceUrl)) {
				String errorCode = MBaaSException.MISSING_INSTANCE_URL;
				String errorMessage = MBaaSException.getErrorCodeMessage(errorCode);
				MiddlewareUtils.logError(logger, errorMessage);
				throw new MBaaSException(errorCode, errorMessage, 401);
			}
			// The header is set before the endpoint is rewritten, and both steps change the same
			// auth service object.
			service = populateRestServiceHeaders(service, accessTokenValue);
			service = populateEndPointUrl(service, instanceUrl);
		} else {
			String errorCode = "17007";
			String errorMessage = MBaaSException.getErrorCodeMessage(errorCode);
			MiddlewareUtils.logError(logger, errorMessage);
			throw new MBaaSException(errorCode, errorMessage, 401);
		}
		return service;
	}
	
	private Service populateEndPointUrl(Service service, String instanceUrl) {
		MiddlewareUtils.logDebug(logger, "Populating the Instance URL in the Endpoint URL");
		// The endpointUrl config parameter must exist; a blank value leaves the endpoint
		// unchanged.
		ConfigParam endPointParam = service.getServiceConfig().getConfigParam("endpointUrl");
		String endPointUrl = endPointParam.getValue();
		if (StringUtils.isNotBlank(endPointUrl)) {
			// The new URL is built by MiddlewareUtils from the configured URL and the instance
			// URL.
			String newEndPointUrl = MiddlewareUtils.replaceHostNameInURL(endPointUrl, instanceUrl);
			endPointParam.setValue(newEndPointUrl);
			// The parameter's value is already changed in place, and the same parameter object is
			// then also appended to the config parameter list.
			service.getServiceConfig().getServiceConfig().add(endPointParam);
		}
		return service;
	}
	
	private Service populateRestServiceHeaders(Service service, String authTokenValue) {
		MiddlewareUtils.logDebug(logger, "Populating the SFDC Rest Header values");
		return addServiceHeaders(service, AUTH_REQUEST_HEADER_NAME, AUTHORIZATION_REQUEST_HEADER_VALUE_PREFIX
				+ authTokenValue,"request");

	}

}
