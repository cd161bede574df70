/*
 * Copies a map of header values into the auth service's request headers for a REST-type connector.
 * The values come from the incoming request header map when the server-console header is set.
 * Otherwise they come from the gateway's backend token map for the provider URL. Each map entry
 * becomes one request header.
 */
package com.solvavo.middleware.identityproviders.impl;

import com.wellato.api.gateway.core.IGateway;
import com.solvavo.middleware.exceptions.MBaaSException;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SKYRestMBaaSIdentityProvider extends AbstractMBaaSIdentityProvider {

	private static final Logger logger = Logger.getLogger(SKYRestMBaaSIdentityProvider.class);

	public SKYRestMBaaSIdentityProvider() {
	}

	public SKYRestMBaaSIdentityProvider(Service service, Map<String, Object> requestHeaderMap) {
		super(service, requestHeaderMap);
	}

	/**
	 * The method populates the SKY REST provider changes in the service object request.
	 * 
	 */
	@Override
	public Service popoulateIdentityProviderChanges(IGateway gateway) throws MBaaSException {

		Service service = null;
		Map<String, Object> headerValueMap = getRequestHeaderMap();
		// When the server-console header is present, the whole request header map is copied as
		// headers, the console marker included.
		String serverConsoleTest = (headerValueMap != null) ? (String) headerValueMap.get("x-kony-server-console") : null;
		if (isRestConnectorType()) {
			MiddlewareUtils.logDebug(logger, "Populating the changes for SKY Rest Connector");

			if (StringUtils.isNotBlank(serverConsoleTest)) {
				MiddlewareUtils.logDebug(logger, "Required Headers are fetched from Server Console");
			} else {
				MiddlewareUtils.logDebug(logger, "Required Headers are fetched from MBaaS Backend Tokens");
				// A null gateway yields an empty map, so no headers are added.
				headerValueMap = getBackendTokens(gateway);
			}
			service = populateRestServiceHeaders(headerValueMap);
		} else {
			String errorCode = "17007";
			String errorMessage = MBaaSException.getErrorCodeMessage(errorCode);
			MiddlewareUtils.logError(logger, errorMessage);
			throw new MBaaSException(errorCode, errorMessage, 401);
		}
		return service;
	}

	private Service populateRestServiceHeaders(Map<String, Object> headerValueMap) {
		Service service = getAuthService();
		MiddlewareUtils.logDebug(logger, "Populating the SKY Rest Header values");
		Set<String> headerValues = headerValueMap.keySet();
		// Each key becomes a header name and replaces any same-named header. Each value is cast to
		// String, so a non-string value throws ClassCastException.
		for (String headerName : headerValues) { 
				addServiceHeaders(service, headerName, (String) headerValueMap.get(headerName),"request");
		}
		return service;
	}

}
