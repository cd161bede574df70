/*
 * Supplies a bearer access token to REST-style services. popoulateIdentityProviderChanges looks
 * for the token in the incoming request headers when the server-console marker header is present,
 * and otherwise falls back to the gateway's backend tokens. It then writes an Authorization header
 * through populateRestServiceHeaders. The header goes into an attribute of the data controller
 * request when one exists, or into the service's input headers when it does not. Non-REST services
 * are returned unchanged after an info log.
 */
package com.solvavo.middleware.identityproviders.impl;

import com.wellato.api.gateway.Gateway;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.exceptions.MBaaSException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.identityproviders.MBaaSIdentityProvider;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

// Also an MBaaSIdentityProvider (same methods as IdentityProvider), the type MiddlewareMBaasUtils hands out.
public class OAuth2IdentityProvider extends AbstractIdentityProvider implements MBaaSIdentityProvider {
    
private static final Logger LOGGER = Logger.getLogger(OAuth2IdentityProvider.class);


    public OAuth2IdentityProvider(final Service service, Map<String, Object> requestHeaderMap, 
            DataControllerRequest dataControllerRequest) {
        super(service, requestHeaderMap, dataControllerRequest);
    }

    @Override
    public Service popoulateIdentityProviderChanges(Gateway gateway) throws MBaaSException {
        Service service = getService();
        String accessTokenValue = null;
        Map<String, Object> sfdcValuesMap = getRequestHeaderMap();
        
        if (isRestConnectorType()) {
            LOGGER.D().debugLog(Logger.T, "Populating the changes for SFDC Rest Connector");

            // The marker key is checked with its exact spelling. Lowercasing the map afterwards
            // lets the token header match whatever case the client sent.
            if (sfdcValuesMap != null && sfdcValuesMap.containsKey("x-kony-server-console")) {
                LOGGER.D().debugLog(Logger.T, "Access Token and Instance URL are fetched from Server Console");
                sfdcValuesMap = MiddlewareUtils.convertToLowerCaseMap(sfdcValuesMap);
                accessTokenValue = (String) sfdcValuesMap.get("x-kony-oauth2-access-token");
            }
            // The fallback also runs when the marker header is present but carries no token.
            if (StringUtils.isBlank(accessTokenValue)) {
                LOGGER.D().debugLog(Logger.T, "Access Token and Instance URL are fetched from MBaaS Backend Tokens");
                sfdcValuesMap = getBackendTokens(gateway);
                accessTokenValue = (String) sfdcValuesMap.get(ACCESS_TOKEN_NAME);
            }
                        
            // If both sources give a blank token, the call fails instead of sending an empty
            // bearer value.
            if (StringUtils.isBlank(accessTokenValue)) {
                throw new MBaaSException(Opstatus.MBAAS_MISSING_ACCESS_TOKEN);
            } 
           
            service =  populateRestServiceHeaders(service, accessTokenValue);
           
        } else {
            LOGGER.I().infoLog(Logger.T, "Backend tokens are not supported for this service type : {}", getService().getServiceType());
        }
        return service;
    }


    /**
     * A token "abc" becomes the header value "Bearer abc". With a data controller request, the
     * header is stored as the "IDENTITY_HEADERS" attribute map and the service is left untouched.
     * Without one, the header is added as a request-scoped param that replaces any existing
     * Authorization param.
     */
    private Service populateRestServiceHeaders(Service service, String authTokenValue) {
        LOGGER.D().debugLog(Logger.T, "Populating the SFDC Rest Header values");
        if (getDataControllerRequest() != null) {
            Map<String, String> headersMap = new HashMap<>();
            headersMap.put(AUTH_REQUEST_HEADER_NAME, AUTHORIZATION_REQUEST_HEADER_VALUE_PREFIX + authTokenValue);
            getDataControllerRequest().setAttribute("IDENTITY_HEADERS", headersMap);
        } else {
            addServiceHeaders(service, AUTH_REQUEST_HEADER_NAME,
                    AUTHORIZATION_REQUEST_HEADER_VALUE_PREFIX + authTokenValue, "request");
        }
        return service;
    }

}
