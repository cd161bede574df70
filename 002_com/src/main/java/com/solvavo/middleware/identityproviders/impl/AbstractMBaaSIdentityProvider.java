/*
 * Gives identity providers a shared base that reads the provider URL and type from a service's
 * configuration, fetches backend security tokens through a gateway, and edits a service's header
 * list. The four-argument constructor captures the service, the request header map and the
 * request, and resolves the URL and type once, so later token lookups use that cached URL. Header
 * edits change the service passed in and return that same object. Subclasses can use the name
 * constants and the connector-type check to decide how to attach tokens.
 */
package com.solvavo.middleware.identityproviders.impl;

import com.wellato.api.gateway.Gateway;
import com.wellato.api.gateway.GatewayException;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.exceptions.MBaaSException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.identityproviders.MBaaSIdentityProvider;
import com.solvavo.middleware.registry.vo.Header;
import com.solvavo.middleware.registry.vo.Param;
import com.solvavo.middleware.registry.vo.Service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Abstract MBaaS Identity provider implementation
 * 
 *
 */

public abstract class AbstractMBaaSIdentityProvider implements MBaaSIdentityProvider {

    private static final Logger LOGGER = LogManager.getLogger(AbstractMBaaSIdentityProvider.class);

    private Service service;

    private String providerURL;

    private String providerType;

    private DataControllerRequest dataControllerRequest;

    private Map<String, Object> requestHeaderMap = new HashMap<>();

    protected static final String AUTHORIZATION_REQUEST_HEADER_VALUE_PREFIX = "Bearer ";
    
    public static final String ACCESS_TOKEN_NAME = "access_token";

    public static final String INSTANCE_URL = "instance_url";

    protected static final String AUTH_REQUEST_HEADER_NAME = "Authorization";

    /**
     * Leaves the service, URL, type and request null, so the methods that read them need the other
     * constructor or a subclass that sets them.
     */
    public AbstractMBaaSIdentityProvider() {
        
    }
    
    public AbstractMBaaSIdentityProvider(Service service, Map<String, Object> requestHeaderMap, DataControllerRequest dataControllerRequest) {
        this.service = service;
        this.requestHeaderMap = requestHeaderMap;
        // The service must be non-null here, because both lookups read its configuration; a
        // subclass overriding these lookups changes what gets cached.
        providerURL = getIdentityProviderURL(service);
        providerType = getIdentityProviderType(service);
        this.dataControllerRequest = dataControllerRequest;
    }

    @Override
    public String getIdentityProviderType(Service service) {
        return service.getServiceConfig().getConfigParamValue(MBaaSIdentityProvider.IDENTITY_PROVIDER_TYPE);
    }

    @Override
    public String getIdentityProviderURL(Service service) {
        return service.getServiceConfig().getConfigParamValue(MBaaSIdentityProvider.IDENTITY_PROVIDER);
    }

    @Override
    public Map<String, Object> getBackendTokens(Gateway gateway) throws MBaaSException  {
        LOGGER.debug("Getting the Auth Token Values Map");
        Map<String, Object> tokenValues = new HashMap<>();
        if (gateway != null) {
            try {
                // Uses the URL cached at construction, so it is null after the no-argument
                // constructor.
                tokenValues = gateway.getSecurityAttributes(providerURL, false);
            } catch (GatewayException e) {
                throw new MBaaSException(e, Opstatus.MBAAS_GATEWAY_EXCEPTION, new Object[] { e.getError().getMfCode()});
            } catch (Exception e) {
                throw new MBaaSException(e, Opstatus.MBAAS_ERROR_VALIDATING_AUTH_TOKEN, new Object[] { providerURL});
            }
        } else {
            throw new MBaaSException(Opstatus.MBAAS_MISSING_AUTH_TOKEN_FOR_IDENTITY, new Object[] {});
        }
        return tokenValues;
    }

    @Override
    public Service addServiceHeaders(Service service, String headerName, String headerValue, String scope) {

        LOGGER.debug("Adding the Headers in the Service Input");
        
        Param newParam = new Param();
        newParam.setValue(headerValue);
        newParam.setName(headerName);
        // A blank scope leaves the param's source unset.
        if(StringUtils.isNotBlank(scope)) {
            newParam.setSource(scope);
        }

        Header headerParam = null;
        if (!service.getServiceInput().getHeaders().isEmpty()) {
            headerParam = service.getServiceInput().getHeaders().get(0);
            List<Param> paramsList = headerParam.getParam();
            if (paramsList != null) {
                // Replace an existing header of the same name
                for (Param param : paramsList) {
                    // Names are compared ignoring case, and only the first match is removed.
                    if (headerName.equalsIgnoreCase(param.getName())) {
                        paramsList.remove(param);
                        // Breaking right after the removal ends the loop before it touches the
                        // changed list again.
                        break;
                    }
                }
            }

        } else {
            headerParam = new Header();
            service.getServiceInput().getHeaders().add(headerParam);
        }
        // The new param goes at the end of the list.
        headerParam.getParam().add(newParam);
        return service;
    }

    @Override
    public Service addServiceInput(String inputName, String inputValue) {
        LOGGER.debug("Adding the params in the Service Input");
        return service;
    }

    // Getters and Setters
    public Service getService() {
        return service;
    }

    public String getProviderURL() {
        return providerURL;
    }

    public String getProviderType() {
        return providerType;
    }

    public Map<String, Object> getRequestHeaderMap() {
        return requestHeaderMap;
    }

    public void setRequestHeaderMap(Map<String, Object> requestHeaderMap) {
        this.requestHeaderMap = requestHeaderMap;
    }
    
    public DataControllerRequest getDataControllerRequest() {
        return dataControllerRequest;
    }

    /**
     * Checks whether the service type is one of the REST style connectors
     * @return
     */
    protected boolean isRestConnectorType() {
        return MBaaSIdentityProvider.CONNECTOR_TYPE_ENUM.jsonConnector.name()
        .equalsIgnoreCase(getService().getServiceType())
        || MBaaSIdentityProvider.CONNECTOR_TYPE_ENUM.plainxmlserviceConnector.name()
                .equalsIgnoreCase(getService().getServiceType()) 
        || MBaaSIdentityProvider.CONNECTOR_TYPE_ENUM.dataAdapterConnector.name()
                .equalsIgnoreCase(getService().getServiceType())
        || MBaaSIdentityProvider.CONNECTOR_TYPE_ENUM.APIProxyConnector.name()
                .equalsIgnoreCase(getService().getServiceType())
        || MBaaSIdentityProvider.CONNECTOR_TYPE_ENUM.inProcConnector.name()
                .equalsIgnoreCase(getService().getServiceType());
    }
    
}
