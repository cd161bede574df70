/*
 * Base class for identity providers that holds the service, request headers and data controller
 * request for one request, and reads the provider URL and type from the service config once at
 * construction. getBackendTokens asks the gateway for the security attributes stored under that
 * provider URL and turns every failure into an MBaaSException. addServiceHeaders places a named
 * parameter in the first header block of the service input, and isRestConnectorType lets
 * subclasses decide whether header-based token injection applies. Subclasses supply
 * popoulateIdentityProviderChanges, which uses these helpers.
 */
package com.solvavo.middleware.identityproviders.impl;

import com.wellato.api.gateway.Gateway;
import com.wellato.api.gateway.GatewayException;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.exceptions.MBaaSException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.identityproviders.IdentityProvider;
import com.solvavo.middleware.registry.vo.Header;
import com.solvavo.middleware.registry.vo.Param;
import com.solvavo.middleware.registry.vo.Service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractIdentityProvider implements IdentityProvider {

	private static final Logger LOGGER = LogManager.getLogger(AbstractIdentityProvider.class);

	private Service service;
	private String providerURL;
	private String providerType;
	private DataControllerRequest dataControllerRequest;

	/**
	 * The constructor replaces this empty map with the caller's map, so it can end up null.
	 */
	private Map<String, Object> requestHeaderMap = new HashMap<>();

	public static final String ACCESS_TOKEN_NAME = "access_token";
	public static final String INSTANCE_URL = "instance_url";
	protected static final String AUTHORIZATION_REQUEST_HEADER_VALUE_PREFIX = "Bearer ";
    protected static final String AUTH_REQUEST_HEADER_NAME = "Authorization";

	/**
	 * 
	 * @param service
	 * @param requestHeaderMap
	 * @param dataControllerRequest
	 */
	public AbstractIdentityProvider(Service service, Map<String, Object> requestHeaderMap,
			DataControllerRequest dataControllerRequest) {
		this.service = service;
		this.requestHeaderMap = requestHeaderMap;
		// These overridable getters run inside the constructor, so a subclass override would run
		// before the subclass's own fields are set; the service and its config must be non-null
		// here.
		this.providerURL = getIdentityProviderURL(service);
		this.providerType = getIdentityProviderType(service);
		this.dataControllerRequest = dataControllerRequest;
	}

	@Override
	public String getIdentityProviderType(Service service1) {
		return service1.getServiceConfig().getConfigParamValue(IDENTITY_PROVIDER_TYPE);
	}

	@Override
	public String getIdentityProviderURL(Service service1) {
		return service1.getServiceConfig().getConfigParamValue(IDENTITY_PROVIDER);
	}

	/**
	 * @throws MBaaSException
	 * 
	 */
	@Override
	public Map<String, Object> getBackendTokens(Gateway gateway) throws MBaaSException {
		LOGGER.debug("Getting the Auth Token Values Map");

		Map<String, Object> tokenValues = new HashMap<>();
		if (gateway != null) {
			try {
				// The provider URL, read from the "identityProvider" config value, is the key for
				// the gateway's security attributes.
				tokenValues = gateway.getSecurityAttributes(providerURL, false);
			} catch (GatewayException e) {
				// Gateway failures keep the gateway's own error code; any other failure is
				// reported with the provider URL instead.
				throw new MBaaSException(e, Opstatus.MBAAS_GATEWAY_EXCEPTION, e.getError().getMfCode());
			} catch (Exception e) {
				throw new MBaaSException(e, Opstatus.MBAAS_ERROR_VALIDATING_AUTH_TOKEN, providerURL);
			}
		} else {
			// A missing gateway is reported as a missing token instead of yielding an empty map.
			throw new MBaaSException(Opstatus.MBAAS_MISSING_AUTH_TOKEN_FOR_IDENTITY);
		}
		return tokenValues;
	}

	@Override
	public Service addServiceHeaders(Service service, String key, String value, String scope) {
		LOGGER.debug("Adding the Headers in the Service Input");

		Param newParameter = new Param();
		newParameter.setValue(value);
		newParameter.setName(key);
		if (StringUtils.isNotBlank(scope)) {
			newParameter.setSource(scope);
		}
		Header headerParam = null;
		// Only the first header block is used. The first parameter whose name matches the key
		// case-insensitively is removed so the new one replaces it, and the break is required
		// because removing inside a for-each and then continuing would throw
		// ConcurrentModificationException.
		if (!service.getServiceInput().getHeaders().isEmpty()) {
			headerParam = (Header) service.getServiceInput().getHeaders().get(0);
			List<Param> paramsList = headerParam.getParam();
			if (paramsList != null) {
				for (Param param : paramsList) {
					if (key.equalsIgnoreCase(param.getName())) {
						paramsList.remove(param);
						break;
					}
				}
			}
		} else {
			// With no header block yet, a new one is created and added so the parameter has
			// somewhere to go.
			headerParam = new Header();
			service.getServiceInput().getHeaders().add(headerParam);
		}

		headerParam.getParam().add(newParameter);
		return service;
	}

    @Override
	public Service addServiceInput(String identityProvider, String identityAttributeName) {
		LOGGER.debug("Adding the params in the Service Input");
		// Returns the stored service unchanged; both arguments are ignored at this level.
		return service;
	}

	/**
	 * @return the service
	 */
	public Service getService() {
		return service;
	}

	/**
	 * @return the providerURL
	 */
	public String getProviderURL() {
		return providerURL;
	}

	/**
	 * @return the providerType
	 */
	public String getProviderType() {
		return providerType;
	}

	/**
	 * @return the requestHeaderMap
	 */
	public Map<String, Object> getRequestHeaderMap() {
		return requestHeaderMap;
	}

	/**
	 * @param requestHeaderMap
	 *            the requestHeaderMap to set
	 */
	public void setRequestHeaderMap(Map<String, Object> requestHeaderMap) {
		this.requestHeaderMap = requestHeaderMap;
	}

	/**
	 * @return the dataControllerRequest
	 */
	public DataControllerRequest getDataControllerRequest() {
		return dataControllerRequest;
	}

	/**
	 * Checks whether the service is a REST connector type.
	 */
	protected boolean isRestConnectorType() {
		// Compares the service type against the enum constant names, case-insensitively, not the
		// short names: "JSONCONNECTOR" matches jsonConnector but "JSON" does not. Five types count
		// as REST here.
		return ConnectorType.jsonConnector.nameEquals(getService().getServiceType())
				|| ConnectorType.plainxmlserviceConnector.nameEquals(getService().getServiceType())
				|| ConnectorType.dataAdapterConnector.nameEquals(getService().getServiceType())
				|| ConnectorType.APIProxyConnector.nameEquals(getService().getServiceType())
				|| ConnectorType.inProcConnector.nameEquals(getService().getServiceType());
	}

}
