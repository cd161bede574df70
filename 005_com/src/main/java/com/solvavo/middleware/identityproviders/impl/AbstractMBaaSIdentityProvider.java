package com.solvavo.middleware.identityproviders.impl;

import com.wellato.api.gateway.core.IGateway;
import com.wellato.api.gateway.exception.GatewayException;
import com.solvavo.middleware.exceptions.MBaaSException;
import com.solvavo.middleware.identityproviders.MBaaSIdentityProvider;
import com.solvavo.middleware.registry.vo.Header;
import com.solvavo.middleware.registry.vo.Param;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public abstract class AbstractMBaaSIdentityProvider implements MBaaSIdentityProvider {
	
	private static final Logger logger = Logger.getLogger(AbstractMBaaSIdentityProvider.class);
	
	private Service authService;
	private String providerURL;
	private String providerType;
	private Map<String, Object> requestHeaderMap = new HashMap<String, Object>();
	
	protected static final String AUTHORIZATION_REQUEST_HEADER_VALUE_PREFIX = "Bearer ";
	protected static final String ACCESS_TOKEN_NAME = "access_token";
	protected static final String AUTH_REQUEST_HEADER_NAME = "Authorization";
	
	
    public AbstractMBaaSIdentityProvider() {}
	
	public AbstractMBaaSIdentityProvider(Service service, Map<String, Object> requestHeaderMap) {
		setProviderURL(getIdentityProviderURL(service));
		setProviderType(getIdentityProviderType(service));
		setAuthService(service);
		setRequestHeaderMap(requestHeaderMap);
	}
	
	/**
	 * The method returns the identity provider type from the Service configuration parameters.
	 * 
	 * @param service
	 * @return
	 */
	@Override
	public String getIdentityProviderType(Service service) {
		return service.getServiceConfig().getConfigParamValue(IDENTITY_PROVIDER_TYPE);
	}
	
	/**
	 * The method returns the identity provider URL from the service configuration parameters.
	 * 
	 * @param service
	 * @return
	 */
	@Override
	public String getIdentityProviderURL(Service service) {
		return service.getServiceConfig().getConfigParamValue(IDENTITY_PROVIDER);
	}
	
	
	/**
	 * The method returns the auth token attributes from the gateway for the corresponding 
	 * Identity provider URL. 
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
				tokenValues = gateway.getBackendToken(this.providerURL);
			} catch (GatewayException e) {
				String errorCode = "17009";
				String errorMessage = MBaaSException.getErrorCodeMessage(errorCode);
				MiddlewareUtils.maskTrace(errorMessage, e);
				throw new MBaaSException(errorCode, errorMessage, 401, e);
			} catch (Exception e) {
				String errorCode = MBaaSException.ERROR_VALIDATING_AUTH_TOKEN;
				String errorMessage = MBaaSException.getErrorCodeMessage(errorCode);
				errorMessage = MessageFormat.format(errorMessage, this.providerURL);
				MiddlewareUtils.maskTrace(errorMessage, e);
				throw new MBaaSException(errorCode, errorMessage, 401, e);
			}
		}
		return tokenValues;
	}	
	/**
	 * The method adds the headers fields for the service object, replacing any
	 * existing header of the same name.
	 * 
	 * @param service
	 * @param headerName
	 * @param headerValue
	 * @param headerType
	 * @return
	 */
	@Override
	public Service addServiceHeaders(Service service, String headerName, String headerValue,String headerType) {
		MiddlewareUtils.logDebug(logger, "Adding the Headers in the Service Input");
		Param newParam = new Param();
		newParam.setValue(headerValue);
		newParam.setName(headerName);
		if (StringUtils.isNotBlank(headerType)) 
			newParam.setSource(headerType);

		Header headerParam = null;
		if (!service.getServiceInput().getHeaders().isEmpty()) {
			headerParam = service.getServiceInput().getHeaders().get(0);
			List<Param> paramsList = headerParam.getParam();
			if (paramsList != null) {
				for (Param p : paramsList) {
					if (headerName.equalsIgnoreCase(p.getName())) {
						paramsList.remove(p);
						break;
					}
				}

			}
		} else {
			headerParam = new Header();
			service.getServiceInput().getHeaders().add(headerParam);
		}
		headerParam.getParam().add(newParam);
		return service;
	}

	/**
	 * The method adds the param fields for the service object.
	 * 
	 * @param name
	 * @param value
	 * @return
	 */
	@Override
	public Service addServiceInput(String name, String value) {
		MiddlewareUtils.logDebug(logger, "Adding the params in the Service Input");
		Service service = getAuthService();
		Param newParam = new Param();
		newParam.setValue(value);
		newParam.setName(name);
		if (service.getServiceInput() != null) {
			service.getServiceInput().getParams().add(newParam);
		}
		return service;
	}

	/**
	 * @return the authService
	 */
	public Service getAuthService() {
		return authService;
	}
	/**
	 * @param authService the authService to set
	 */
	public void setAuthService(Service authService) {
		this.authService = authService;
	}
	/**
	 * @return the providerURL
	 */
	public String getProviderURL() {
		return providerURL;
	}
	/**
	 * @param providerURL the providerURL to set
	 */
	public void setProviderURL(String providerURL) {
		this.providerURL = providerURL;
	}
	/**
	 * @return the providerType
	 */
	public String getProviderType() {
		return providerType;
	}
	/**
	 * @param providerType the providerType to set
	 */
	public void setProviderType(String providerType) {
		this.providerType = providerType;
	}
	/**
	 * @return the requestHeaderMap
	 */
	public Map<String, Object> getRequestHeaderMap() {
		return requestHeaderMap;
	}
	/**
	 * @param requestHeaderMap the requestHeaderMap to set
	 */
	public void setRequestHeaderMap(Map<String, Object> requestHeaderMap) {
		this.requestHeaderMap = requestHeaderMap;	
	}

	/*
	 * The method is to check the connector type of the service
	 * 
     * @return
     */
	protected boolean isRestConnectorType() {
		return CONNECTOR_TYPE_ENUM.jsonConnector.name().equalsIgnoreCase(this.getAuthService().getServiceType())
				|| CONNECTOR_TYPE_ENUM.plainxmlserviceConnector.name().equalsIgnoreCase(this.getAuthService().getServiceType())
				|| CONNECTOR_TYPE_ENUM.dataAdapterConnector.name().equalsIgnoreCase(this.getAuthService().getServiceType())
				|| CONNECTOR_TYPE_ENUM.inProcConnector.name().equalsIgnoreCase(this.getAuthService().getServiceType());
	}
	
}
