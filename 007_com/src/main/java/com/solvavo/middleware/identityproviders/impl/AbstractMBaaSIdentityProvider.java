/*
 * Shared base for identity providers that copy tokens held by the gateway into a backend service
 * definition before that service is called. The constructor reads the provider name and type from
 * the service's config, then keeps the service and the incoming request headers. Subclasses read
 * these back through the getters, fetch tokens with getBackendTokens, and write them in with
 * addServiceHeaders or addServiceInput, which change and return that same service.
 * isRestConnectorType lets subclasses limit token injection to REST-style connectors.
 */
package com.solvavo.middleware.identityproviders.impl;

import com.wellato.api.gateway.Gateway;
import com.wellato.api.gateway.GatewayException;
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

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This class contains the  methods for the various uses cases in Auth Provider
 * Implementations.
 * 
 *
 */
public abstract class AbstractMBaaSIdentityProvider implements
		MBaaSIdentityProvider {

	private static final Logger LOGGER = Logger
			.getLogger(AbstractMBaaSIdentityProvider.class);

	/**
	 * Service whose input and config are edited in place; the no-argument constructor leaves it
	 * and the two strings below null until the setters are called.
	 */
	private Service authService;
	/**
	 * Value of the identityProvider config param, used as the provider name when the gateway is
	 * asked for security attributes.
	 */
	private String providerURL;
	private String providerType;
	private Map<String, Object> requestHeaderMap = new HashMap<String, Object>();

	/**
	 * Prepended to a token to form the Authorization value, so token abc gives Bearer abc.
	 */
	protected static final String AUTHORIZATION_REQUEST_HEADER_VALUE_PREFIX = "Bearer ";
	protected static final String ACCESS_TOKEN_NAME = "access_token";
	protected static final String AUTH_REQUEST_HEADER_NAME = "Authorization";

	public AbstractMBaaSIdentityProvider() {
		// Default Constructor
	}

	/**
	 * Both config lookups run on the argument, so the service must carry a service config; the
	 * headers map is kept as given, possibly null.
	 */
	public AbstractMBaaSIdentityProvider(Service authService,
			Map<String, Object> requestHeaderMap) {
		setProviderURL(getIdentityProviderURL(authService));
		setProviderType(getIdentityProviderType(authService));
		setAuthService(authService);
		setRequestHeaderMap(requestHeaderMap);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solvavo.middleware.identityproviders.MBaaSIdentityProvider#
	 * getIdentityProviderType(com.solvavo.middleware.registry.vo.Service)
	 */
	@Override
	public String getIdentityProviderType(Service authService) {
		return authService.getServiceConfig().getConfigParamValue(
				IDENTITY_PROVIDER_TYPE);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solvavo.middleware.identityproviders.MBaaSIdentityProvider#
	 * getIdentityProviderURL(com.solvavo.middleware.registry.vo.Service)
	 */
	@Override
	public String getIdentityProviderURL(Service authService) {
		return authService.getServiceConfig().getConfigParamValue(
				IDENTITY_PROVIDER);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solvavo.middleware.identityproviders.MBaaSIdentityProvider#
	 * getBackendTokens(com.wellato.api.gateway.Gateway)
	 */
	@Override
	public Map<String, Object> getBackendTokens(Gateway gatewayObj)
			throws MBaaSException {
		// A null gateway yields an empty map rather than an error. A GatewayException becomes
		// error 17009 with the gateway's error code in the message, and any other failure becomes
		// ERROR_VALIDATING_AUTH_TOKEN naming the provider; both carry HTTP 401.
		LOGGER.debug("Getting the Auth Token Values Map");
		Map<String, Object> tokenValuesMap = new HashMap<String, Object>();
		if (gatewayObj != null) {
			try {
				tokenValuesMap = gatewayObj.getSecurityAttributes(
						this.providerURL, false);
			} catch (GatewayException gatewayException) {
				String errorCode = "17009";
				String errorMsg = MBaaSException.getErrorCodeMessage(errorCode);
				errorMsg = MessageFormat.format(errorMsg, gatewayException
						.getError().getMfCode());
				MiddlewareUtils.maskTrace(errorMsg, gatewayException);
				throw new MBaaSException(errorCode, errorMsg,
						HttpServletResponse.SC_UNAUTHORIZED, gatewayException);
			} catch (Exception e) {
				String errorCode = MBaaSException.ERROR_VALIDATING_AUTH_TOKEN;
				String errorMsg = MBaaSException.getErrorCodeMessage(errorCode);
				errorMsg = MessageFormat.format(errorMsg, this.providerURL);
				MiddlewareUtils.maskTrace(errorMsg, e);
				throw new MBaaSException(errorCode, errorMsg,
						HttpServletResponse.SC_UNAUTHORIZED, e);
			}
		}
		return tokenValuesMap;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solvavo.middleware.identityproviders.MBaaSIdentityProvider#
	 * addServiceHeaders(com.solvavo.middleware.registry.vo.Service,
	 * java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public Service addServiceHeaders(Service authService, String headerName,
			String headerValue, String source) {
		LOGGER.debug("Adding the Headers in the Service Input");
		Param headerParam = new Param();
		headerParam.setValue(headerValue);
		headerParam.setName(headerName);
		// A blank source leaves the param's source unset.
		if (StringUtils.isNotBlank(source)) {
			headerParam.setSource(source);
		}
		// Only the first Header entry is used, and one is created when the list is empty.
		Header serviceHeader = null;
		if (authService.getServiceInput().getHeaders().isEmpty()) {
			serviceHeader = new Header();
			authService.getServiceInput().getHeaders().add(serviceHeader);
		} else {
			serviceHeader = authService.getServiceInput().getHeaders().get(0);
			List<Param> headerParams = serviceHeader.getParam();
			if (headerParams != null) {
				// Replace an existing header of the same name
				for (Param param : headerParams) {
					// Names are compared without case, so adding Authorization drops an existing
					// authorization param. Only the first match is removed, and the break ends the
					// for-each right after the removal, before its iterator is advanced over the
					// changed list.
					if (headerName.equalsIgnoreCase(param.getName())) {
						headerParams.remove(param);
						break;
					}
				}
			}
		}
		serviceHeader.getParam().add(headerParam);
		return authService;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solvavo.middleware.identityproviders.MBaaSIdentityProvider#
	 * addServiceInput(java.lang.String, java.lang.String)
	 */
	@Override
	public Service addServiceInput(String paramName, String paramValue) {
		// Works on the stored service, not a passed one; when that service has no service input
		// the param is dropped and the service comes back unchanged.
		LOGGER.debug("Adding the params in the Service Input");
		Service authService = getAuthService();
		Param inputParam = new Param();
		inputParam.setValue(paramValue);
		inputParam.setName(paramName);
		if (authService.getServiceInput() != null) {
			authService.getServiceInput().getParams().add(inputParam);
		}
		return authService;
	}

	public Service getAuthService() {
		return authService;
	}

	public void setAuthService(Service authService) {
		this.authService = authService;
	}

	public String getProviderURL() {
		return providerURL;
	}

	public void setProviderURL(String providerURL) {
		this.providerURL = providerURL;
	}

	public String getProviderType() {
		return providerType;
	}

	public void setProviderType(String providerType) {
		this.providerType = providerType;
	}

	public Map<String, Object> getRequestHeaderMap() {
		return requestHeaderMap;
	}

	public void setRequestHeaderMap(Map<String, Object> requestHeaderMap) {
		this.requestHeaderMap = requestHeaderMap;
	}

	/**
	 * True when the stored service's type matches, ignoring case, one of jsonConnector,
	 * plainxmlserviceConnector, dataAdapterConnector, APIProxyConnector or inProcConnector;
	 * soapserviceConnector, for example, gives false.
	 */
	protected boolean isRestConnectorType() {
		return (CONNECTOR_TYPE_ENUM.jsonConnector.name()
				.equalsIgnoreCase(getAuthService().getServiceType())
				|| CONNECTOR_TYPE_ENUM.plainxmlserviceConnector.name()
						.equalsIgnoreCase(getAuthService().getServiceType())
				|| CONNECTOR_TYPE_ENUM.dataAdapterConnector.name()
						.equalsIgnoreCase(getAuthService().getServiceType())
				|| CONNECTOR_TYPE_ENUM.APIProxyConnector.name()
						.equalsIgnoreCase(getAuthService().getServiceType()) || CONNECTOR_TYPE_ENUM.inProcConnector
					.name().equalsIgnoreCase(getAuthService().getServiceType()));
	}
}
