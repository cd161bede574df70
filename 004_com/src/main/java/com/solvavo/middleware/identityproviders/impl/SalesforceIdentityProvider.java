/*
 * Finds an access token and instance URL for REST-connector services and applies them to the
 * outgoing call as an auth header and a rewritten endpoint host. It reads the values from request
 * headers when a server-console marker header is present, and otherwise from the backend tokens
 * returned by getBackendTokens. When a data controller request exists, both results go into its
 * attributes; otherwise the Service configuration itself is changed. Services of any other type
 * are returned unchanged.
 */
package com.solvavo.middleware.identityproviders.impl;

import com.wellato.api.gateway.Gateway;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.exceptions.MBaaSException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.registry.vo.ConfigParam;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SalesforceIdentityProvider extends AbstractIdentityProvider {
    
    private static final Logger LOGGER = Logger.getLogger(SalesforceIdentityProvider.class);


    public SalesforceIdentityProvider(final Service service, Map<String, Object> requestHeaderMap, 
            DataControllerRequest dataControllerRequest) {
        super(service, requestHeaderMap, dataControllerRequest);
    }

    @Override
    public Service popoulateIdentityProviderChanges(Gateway gateway) throws MBaaSException {
        Service service = getService();
        Map<String, Object> sfdcValuesMap = getRequestHeaderMap();
        String accessTokenValue = null;
        String instanceUrlValue = null;
         
        if (isRestConnectorType()) {
            LOGGER.D().debugLog(Logger.T, "Populating the changes for SFDC Rest Connector");

            // The marker is looked up before the map is lower-cased, so only an exact-case key
            // matches here; the token and URL lookups that follow run on the lower-cased copy.
            if (sfdcValuesMap != null && sfdcValuesMap.containsKey("x-kony-server-console")) {
                LOGGER.D().debugLog(Logger.T, "Fetching Access Token and Instance URL from Server Console headers");
                sfdcValuesMap = MiddlewareUtils.convertToLowerCaseMap(sfdcValuesMap);
                accessTokenValue = (String) sfdcValuesMap.get("x-kony-sfdc-access-token");
                instanceUrlValue = (String) sfdcValuesMap.get("x-kony-sfdc-instance-url");
            }
            
            // The fallback runs only when both values are blank. If the headers supplied just one
            // of them, the backend tokens are not consulted and the checks below throw for the
            // missing one.
            if (StringUtils.isBlank(accessTokenValue) && StringUtils.isBlank(instanceUrlValue)) {
                LOGGER.D().debugLog(Logger.T, "Fetching Access Token and Instance URL from Backend Tokens in Claims");
                sfdcValuesMap = getBackendTokens(gateway);
                instanceUrlValue = (String) sfdcValuesMap.get(INSTANCE_URL);
                accessTokenValue = (String) sfdcValuesMap.get(ACCESS_TOKEN_NAME);
            }
            
            // Each missing combination gets its own status: both blank, only the token blank, or
            // only the URL blank.
            if (StringUtils.isBlank(accessTokenValue) && StringUtils.isBlank(instanceUrlValue)) {
                throw new MBaaSException(Opstatus.MBAAS_MISSING_INSTANCE_URL_AND_ACCESS_TOKEN);
            } else if (StringUtils.isBlank(accessTokenValue)) {
                throw new MBaaSException(Opstatus.MBAAS_MISSING_ACCESS_TOKEN);
            } else if (StringUtils.isBlank(instanceUrlValue)) {
                throw new MBaaSException(Opstatus.MBAAS_MISSING_INSTANCE_URL);
            }
            
            service =  populateRestServiceHeaders(service, accessTokenValue);
            service = populateEndPointUrl(service, instanceUrlValue);
        
        } else {
            LOGGER.I().infoLog(Logger.T, "Backend tokens are not supported for this service type : {}", getService().getServiceType());
        }
        return service;
    }


    private Service populateEndPointUrl(Service service, String instanceUrl) {
        LOGGER.D().debugLog(Logger.T, "Populating the Instance URL in the Endpoint URL");
        // The instance URL is stored as a request attribute even when no endpointUrl config value
        // exists to rewrite.
        if (getDataControllerRequest() != null) {
            getDataControllerRequest().setAttribute(INSTANCE_URL, instanceUrl);
        }
        ConfigParam endPointParam = service.getServiceConfig().getConfigParam("endpointUrl");
        
      // A missing or blank endpointUrl leaves the endpoint untouched. Otherwise its host part is
      // replaced by the instance URL through MiddlewareUtils.
      if (endPointParam != null && StringUtils.isNotBlank(endPointParam.getValue())) {
          String newEndPointUrl= MiddlewareUtils.replaceHostNameInURL(endPointParam.getValue(), instanceUrl);
          // With a request, the rewritten URL goes only into the request attribute, and the shared
          // service config keeps its old value.
          if (getDataControllerRequest() != null) {
              getDataControllerRequest().setAttribute("endpointUrl", newEndPointUrl);
          } else {
              endPointParam.setValue(newEndPointUrl);
              service.getServiceConfig().getServiceConfig().add(endPointParam);
          }
      }
      return service;
    }


    private Service populateRestServiceHeaders(Service service, String authTokenValue) {
        LOGGER.D().debugLog(Logger.T, "Populating the SFDC Rest Header values");
        if (getDataControllerRequest() != null) {
            // This new map holds only the auth header, whose value is the configured prefix
            // followed by the token.
            Map<String, String> headersMap = new HashMap<>();
            headersMap.put(AUTH_REQUEST_HEADER_NAME, AUTHORIZATION_REQUEST_HEADER_VALUE_PREFIX + authTokenValue);
            getDataControllerRequest().setAttribute("IDENTITY_HEADERS", headersMap);
        } else {
            // Without a request, the header is added to the service itself in request scope.
            addServiceHeaders(service, AUTH_REQUEST_HEADER_NAME,
                    AUTHORIZATION_REQUEST_HEADER_VALUE_PREFIX + authTokenValue, "request");
        }
        return service;
    }

}
