/*
 * Maps a provider-type name to a factory that builds the matching IdentityProvider from a service,
 * its request headers and the data controller request. Callers look a constant up with
 * getProviderType, which returns null for unknown names, so the result must be checked before
 * createProvider is called. FACEBOOK and OAUTH2 build the same OAuth2IdentityProvider, so they
 * behave alike.
 */
package com.solvavo.middleware.identityproviders;

import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.identityproviders.impl.OAuth2IdentityProvider;
import com.solvavo.middleware.identityproviders.impl.SalesforceIdentityProvider;
import com.solvavo.middleware.identityproviders.impl.SkyIdentityProvider;
import com.solvavo.middleware.registry.vo.Service;

import java.util.Map;

public enum IdentityProviderType {

    /**
     * SALESFORCE instance
     */
    SALESFORCE {
        @Override
        public IdentityProvider createProvider(Service service,
                Map<String, Object> requestHeaderMap, DataControllerRequest dcr) {
            return new SalesforceIdentityProvider(service, requestHeaderMap, dcr);
        }
    },

    /**
     * SKY instance
     */
    SKY {
        @Override
        public IdentityProvider createProvider(Service service,
                Map<String, Object> requestHeaderMap, DataControllerRequest dcr) {
            return new SkyIdentityProvider(service, requestHeaderMap, dcr);
        }
    },

    /**
     * OAuth instance
     */
    OAUTH2 {
        @Override
        public IdentityProvider createProvider(Service service,
                Map<String, Object> requestHeaderMap, DataControllerRequest dcr) {
            return new OAuth2IdentityProvider(service, requestHeaderMap, dcr);
        }
    },

    /**
     * FACEBOOK instance, backed by the OAuth2 provider
     */
    FACEBOOK {
        @Override
        public IdentityProvider createProvider(Service service,
                Map<String, Object> requestHeaderMap, DataControllerRequest dcr) {
            // Same construction as OAUTH2, so any change to OAuth2IdentityProvider also changes
            // how this type behaves.
            return new OAuth2IdentityProvider(service, requestHeaderMap, dcr);
        }
    };

    /**
     * Creates the Identity Provider Instance based on the request
     * 
     * @param service
     * @param requestHeaderMap
     * @param dcr
     */
    public abstract IdentityProvider createProvider(Service service,
            Map<String, Object> requestHeaderMap, DataControllerRequest dcr);

    public boolean nameEquals(String providerType) {
        return this.name().equalsIgnoreCase(providerType);
    }

    /**
     * Linear scan over the constants using a case-insensitive name match: "salesforce" or
     * "SalesForce" give SALESFORCE, while null or an unlisted name such as "google" give null.
     */
    public static IdentityProviderType getProviderType(String providerType) {
        for (IdentityProviderType pt : IdentityProviderType.values()) {
            if (pt.nameEquals(providerType)) {
                return pt;
            }
        }
        return null;
    }
}
