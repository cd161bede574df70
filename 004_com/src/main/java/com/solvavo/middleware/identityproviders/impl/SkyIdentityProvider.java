/*
 * Forwards a set of header values to REST-style services. popoulateIdentityProviderChanges uses
 * the lowercased incoming request headers when the server-console marker is present and carries a
 * non-blank session key header. In every other case it uses the whole backend token map from the
 * gateway. populateRestServiceHeaders then copies each entry except excluded names, user-agent and
 * content-type. Copied headers go into an "IDENTITY_HEADERS" attribute on the data controller
 * request when one exists, or into the service's input headers when it does not.
 */
package com.solvavo.middleware.identityproviders.impl;

import com.wellato.api.gateway.Gateway;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.common.MWConstants;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.exceptions.MBaaSException;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SkyIdentityProvider extends AbstractIdentityProvider {
    
    private static final Logger LOGGER = Logger.getLogger(SkyIdentityProvider.class);

    public SkyIdentityProvider(final Service service, Map<String, Object> requestHeaderMap,
            DataControllerRequest dataControllerRequest) {
        super(service, requestHeaderMap, dataControllerRequest);
    }

    @Override
    public Service popoulateIdentityProviderChanges(Gateway gateway) throws MBaaSException {
        Service service = getService();
        String sapSessionKey;
        Map<String, Object> inputHeaderValueMap = getRequestHeaderMap();
        if (isRestConnectorType()) {
            sapSessionKey = null;
            LOGGER.D().debugLog(Logger.T, "Populating the changes for SKY Rest Connector");

            if (inputHeaderValueMap != null && inputHeaderValueMap.containsKey("x-kony-server-console")) {
                LOGGER.D().debugLog(Logger.T, "Required Headers are fetched from Server Console");
                inputHeaderValueMap = MiddlewareUtils.convertToLowerCaseMap(inputHeaderValueMap);
                sapSessionKey = (String) inputHeaderValueMap.get("konysap-session-key");
            }

            // A blank session key replaces the entire header map with the backend tokens, so none
            // of the incoming headers are forwarded. No error is raised if neither source provides
            // a key.
            if (StringUtils.isBlank(sapSessionKey)) {
                inputHeaderValueMap = getBackendTokens(gateway);
                LOGGER.D().debugLog(Logger.T, "Required Headers are fetched from MBaaS Backend Tokens");
            }
            // Builds its result from getService(), the same object as the local service here.
            service = populateRestServiceHeaders(inputHeaderValueMap);

        } else {
            LOGGER.I().infoLog(Logger.T, "Backend tokens are not supported for this service type : {}",
                    getService().getServiceType());
        }
        return service;
    }

    private Service populateRestServiceHeaders(Map<String, Object> headerValueMap) {
        Service service = getService();
        
        LOGGER.D().debugLog(Logger.T, "Populating the SKY Rest Header values");
        // A null map returns the service unchanged and sets no attribute.
        if (headerValueMap != null) {
            Map<String, String> headersMap = new HashMap<>();
            for (String headerName : headerValueMap.keySet()) {
                // User-agent and content-type are skipped in any letter case, alongside the names
                // in the shared exclude list.
                if (!(MWConstants.REQUEST_HEADERS_EXCLUDE_LIST.contains(headerName)) && (!headerName.equalsIgnoreCase("user-agent"))
                        && (!headerName.equalsIgnoreCase("content-type"))) {
                    if (getDataControllerRequest() != null) {
                        // Each value is cast to String, so the chosen map is expected to hold
                        // string values.
                        headersMap.put(headerName, (String) headerValueMap.get(headerName));
                    } else {
                        addServiceHeaders(service, headerName, (String) headerValueMap.get(headerName) ,"request");
                    }
                }
            }
            // The attribute is set even when every entry was filtered out, leaving an empty map.
            if (getDataControllerRequest() != null) {
                getDataControllerRequest().setAttribute("IDENTITY_HEADERS", headersMap);
            }
        }
        return service;
    }

}
