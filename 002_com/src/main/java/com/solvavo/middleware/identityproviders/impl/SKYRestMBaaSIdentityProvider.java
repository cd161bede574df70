/*
 * Forwards identity headers to REST-style services. popoulateIdentityProviderChanges keeps the
 * client's request headers when they carry the server-console marker and a non-blank session key.
 * Otherwise it replaces them entirely with the gateway's backend tokens.
 * populateRestServiceHeaders then copies every entry not excluded by name into the data controller
 * request or the service definition. Unlike the other providers in this package, nothing is
 * validated, so a missing session key raises no error.
 */
package com.solvavo.middleware.identityproviders.impl;

import com.wellato.api.gateway.Gateway;
import com.solvavo.middleware.common.MWConstants;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.exceptions.MBaaSException;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * SKY Rest Identity provider implementation
 * 
 *
 */
public class SKYRestMBaaSIdentityProvider extends AbstractMBaaSIdentityProvider {

	
	private static final Logger LOGGER = LogManager.getLogger(SKYRestMBaaSIdentityProvider.class);
	
	public SKYRestMBaaSIdentityProvider() {
		
	}
	
	public SKYRestMBaaSIdentityProvider(Service service, Map<String, Object> requestHeaderMap,
			DataControllerRequest dataControllerRequest) {
		super(service, requestHeaderMap, dataControllerRequest);
	}

	@Override
	public Service popoulateIdentityProviderChanges(Gateway gateway) throws MBaaSException {
		Service service = getService();
		Map<String, Object> inputHeaderValueMap = getRequestHeaderMap();

		if (isRestConnectorType()) {
			String sapSessionKey = null;
			LOGGER.debug("Populating the changes for SKY Rest Connector");

			// The marker check is case-sensitive, while the session key is looked up in the
			// lowercased copy.
			if (inputHeaderValueMap != null && inputHeaderValueMap.containsKey("x-kony-server-console")) {
				LOGGER.debug("Required Headers are fetched from Server Console");
				inputHeaderValueMap = MiddlewareUtils.convertToLowerCaseMap(inputHeaderValueMap);
				sapSessionKey = (String) inputHeaderValueMap.get("konysap-session-key");

			}
			if (StringUtils.isBlank(sapSessionKey)) {
				// The whole map is replaced, so console headers that lack a session key are
				// discarded rather than merged with the tokens.
				inputHeaderValueMap = getBackendTokens(gateway);
				LOGGER.debug("Required Headers are fetched from MBaaS Backend Tokens");
			}
			service = populateRestServiceHeaders(inputHeaderValueMap);

		} else {
			LOGGER.info("Backend tokens are not supported for this service type : {}", getService().getServiceType());
		}

		return service;
	}

	/**
	 * @param headerValueMap
	 * @return
	 */
	private Service populateRestServiceHeaders(Map<String, Object> headerValueMap) {
		Service service = getService();
		LOGGER.debug("Populating the SKY Rest Header values");

		if (headerValueMap != null) {
			Map<String, String> headersMap = new HashMap<>();
			// Names in MWConstants.REQUEST_HEADERS_EXCLUDE_LIST are skipped, as are user-agent and
			// content-type matched case-insensitively. Every other entry is forwarded with its
			// value cast to String.
			for (String headerName : headerValueMap.keySet()) {
				if (!(MWConstants.REQUEST_HEADERS_EXCLUDE_LIST.contains(headerName)
						|| headerName.equalsIgnoreCase("user-agent")
						|| headerName.equalsIgnoreCase("content-type"))) {
					if(getDataControllerRequest() != null) {
						headersMap.put(headerName,(String) headerValueMap.get(headerName));
					}
					else {
						addServiceHeaders(service, headerName, (String) headerValueMap.get(headerName), "request");
					}
				}
			}
			// The attribute is set once after the loop, so it holds all forwarded headers, or an
			// empty map if every entry was excluded.
			if(getDataControllerRequest()!= null) {
				getDataControllerRequest().setAttribute("IDENTITY_HEADERS",headersMap);
			}
		}

		return service;
	}
}
