/*
 * Shared base for identity providers that inject backend credentials into a service call. The
 * constructor captures the service, the incoming request header map and an optional data
 * controller request, and reads the provider URL and type from the service configuration.
 * Subclasses implement popoulateIdentityProviderChanges. They call getBackendTokens to fetch the
 * gateway's security attributes keyed by the provider URL, then place headers either on the data
 * controller request or, through addServiceHeaders, into the service's input headers.
 * isRestConnectorType decides which service types the subclasses handle.
 */
package com.solvavo.middleware.identityproviders.impl;

import com.wellato.api.gateway.Gateway;
import com.wellato.api.gateway.GatewayException;
import com.wellato.mobilefabric.temenos.Logger;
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

public abstract class AbstractIdentityProvider implements IdentityProvider {
    
    private static final Logger LOGGER = Logger.getLogger(AbstractIdentityProvider.class);
    
    private Service service;
    
    private String providerURL;
    
    private String providerType;
    
    /**
     * The constructor overwrites this initial map with the caller's value, which may be null;
     * subclasses check for null before using it.
     */
    private Map<String, Object> requestHeaderMap = new HashMap<>();
    
    private DataControllerRequest dataControllerRequest;
    
    public static final String ACCESS_TOKEN_NAME = "access_token";
    
    public static final String INSTANCE_URL = "instance_url";
    
    protected static final String AUTHORIZATION_REQUEST_HEADER_VALUE_PREFIX = "Bearer ";
    protected static final String AUTH_REQUEST_HEADER_NAME = "Authorization";
    
    
    public AbstractIdentityProvider(final Service service, Map<String, Object> requestHeaderMap, 
            DataControllerRequest dataControllerRequest) {
          this.service = service;
          this.requestHeaderMap = requestHeaderMap;
          // The constructor calls these overridable getters, so an override in a subclass would
          // run before that subclass's own fields are initialised. The URL read from the
          // "identityProvider" config key is the name later passed to the gateway.
          this.providerURL = getIdentityProviderURL(service);
          this.providerType = getIdentityProviderType(service);
          this.dataControllerRequest = dataControllerRequest;
      }
    

    @Override
    public String getIdentityProviderType(Service service) {
       return service.getServiceConfig().getConfigParamValue("identityProviderType");
    }

    @Override
    public String getIdentityProviderURL(Service service) {
        return service.getServiceConfig().getConfigParamValue("identityProvider");
    }

    
    @Override
    public Map<String, Object> getBackendTokens(Gateway gateway) throws MBaaSException {
        LOGGER.D().debugLog(Logger.T, "Getting the Auth Token Values Map");
        Map<String, Object> tokenValues = new HashMap<>();
        if (gateway != null) {
           try {
               tokenValues = gateway.getSecurityAttributes(providerURL, false);
           } catch (GatewayException e) {
               // Gateway errors keep the gateway's own code. Any other exception, such as a
               // runtime error from the gateway call, is reported as an auth-token validation
               // error naming the provider URL.
               throw new MBaaSException(e, Opstatus.MBAAS_GATEWAY_EXCEPTION, e.getError().getMfCode());
           } catch (Exception e) {
               throw new MBaaSException(e, Opstatus.MBAAS_ERROR_VALIDATING_AUTH_TOKEN, providerURL);
           }
        } else {
            // A missing gateway is treated as missing identity tokens rather than returning an
            // empty map.
            throw new MBaaSException(Opstatus.MBAAS_MISSING_AUTH_TOKEN_FOR_IDENTITY);
        }
        return tokenValues;
    }
    
    @Override
    public Service addServiceHeaders(Service service, String paramName, String paramValue, String scope) {      
        LOGGER.D().debugLog(Logger.T, "Adding the Headers in the Service Input");
        
        Param responseParam = new Param();
        responseParam.setValue(paramValue);
        responseParam.setName(paramName);
        if(StringUtils.isNotBlank(scope)){
            responseParam.setSource(scope);
        }

        Header responseHeader = null;
        if (!service.getServiceInput().getHeaders().isEmpty()) {
            responseHeader = service.getServiceInput().getHeaders().get(0);

            List<Param> paramList = responseHeader.getParam();
            if (paramList != null) {
                // handle capital letters too
                for (Param param : paramList) {
                    // A param with the same name in any case is replaced. For example, an existing
                    // "authorization" param is removed before "Authorization" is added. The break
                    // is required because removing from the list inside a for-each loop would
                    // otherwise fail on the next iteration.
                    if (paramName.equalsIgnoreCase(param.getName())) {
                        paramList.remove(param);
                        break;
                    }
                }

            }
            // The new param is appended at the end of the header's param list.
            responseHeader.getParam().add(responseParam);

        } else {
            // When the input has no headers yet, a fresh header is created and registered to hold
            // the param.
            responseHeader = new Header();
            service.getServiceInput().getHeaders().add(responseHeader);
            responseHeader.getParam().add(responseParam);

        }

        return service;
    }
    
    @Override
    public Service addServiceInput(String paramName, String paramValue) {
        LOGGER.D().debugLog(Logger.T, "Adding the params in the Service Input");
        return service;
    }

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
     * True when the service type name-matches any of the five listed connector types. Subclasses
     * only log for all other types and leave the service as is.
     */
    protected boolean isRestConnectorType() {
        return (IdentityProvider.ConnectorType.jsonConnector.nameEquals(getService().getServiceType())
                || IdentityProvider.ConnectorType.plainxmlserviceConnector.nameEquals(getService().getServiceType())
                || IdentityProvider.ConnectorType.dataAdapterConnector.nameEquals(getService().getServiceType())
                || IdentityProvider.ConnectorType.APIProxyConnector.nameEquals(getService().getServiceType())
                || IdentityProvider.ConnectorType.inProcConnector.nameEquals(getService().getServiceType()));
    }


}
