/*
 * Resolves a dotted expression of the form provider.type.attribute to a value the gateway holds
 * for that identity provider. fetchIdentityToken splits the expression and uses the middle part to
 * choose the gateway's security or profile attribute map. It then passes the remainder to
 * getIdentityAttributeValue. That method tries the remainder as a direct map key first, and
 * otherwise evaluates it as a JSON path over the map's "raw_response" string through
 * extractAttributeFromJSON. Non-blank results found by path are written back into the same map, so
 * a repeat lookup is served directly.
 */
package com.solvavo.middleware.identityproviders;

import com.jayway.jsonpath.JsonPath;
import com.wellato.api.gateway.Gateway;
import com.wellato.api.gateway.GatewayException;
import com.wellato.mobilefabric.temenos.Logger;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility Class used to fetch the Identity provider attributes/tokens
 */
public final class IdentityProviderUtil {
    
    public static final String IDENTITY_ATTRIBUTE_TYPE_SECURITY = "security";
    public static final String IDENTITY_ATTRIBUTE_TYPE_PROFILE = "profile";
    
    private static final Logger LOGGER = Logger.getLogger(IdentityProviderUtil.class);
    
    
    public static Object fetchIdentityToken(String paramValue, Gateway gateway) throws GatewayException {
        LOGGER.D().debugLog(Logger.T, "Fetching the Identity Tokens, Token Expression : {}", paramValue);
        if (paramValue != null && gateway != null) {
            // Splitting on a literal dot must give at least three parts: provider name, attribute
            // type and at least one piece of attribute name.
            final int minSize = 3;
            String[] tokens = paramValue.split("\\.");
            if (tokens.length >= minSize) {
               Map<String, Object> identityTokens = null;
               String identityProviderName = tokens[0];
               String identityAttributeType = tokens[1];
               // Taking the substring instead of tokens[2] keeps any further dots inside the
               // attribute name. For "idp.security.user.email" the offset is 3 + 8 + 2 = 13,
               // giving "user.email".
               String attributeName = paramValue.substring(identityProviderName.length() + identityAttributeType.length() + 2); 
               LOGGER.D().debugLog(Logger.T, "Identity provider name : {}, attribute type :{}, attribute name : {}",
                       identityProviderName, identityAttributeType, attributeName);
               
               // The type is matched case-insensitively, so "Security" and "PROFILE" are accepted.
               // Any other type leaves identityTokens null and falls through to the error log
               // below.
               if (IDENTITY_ATTRIBUTE_TYPE_SECURITY.equalsIgnoreCase(identityAttributeType)) {
                   identityTokens = gateway.getSecurityAttributes(identityProviderName, false);
                   
               } else if (IDENTITY_ATTRIBUTE_TYPE_PROFILE.equalsIgnoreCase(identityAttributeType)) {
                   identityTokens = gateway.getUserAttributes(identityProviderName);
                   
               } else {
                   LOGGER.E().errorLog(Logger.T, "Invalid Identity attribute type found : {}", identityAttributeType);
               }
               
               if (identityTokens != null) {
                   LOGGER.D().debugLog(Logger.T, "Identitytokens size {}", identityTokens.size());
                   return getIdentityAttributeValue(identityTokens, attributeName);
                   
               } else {
                   LOGGER.E().errorLog(Logger.T, "Failed to retrieve the Identity Tokens for the specified identity provider");
               }
                
             } else {
                 LOGGER.E().errorLog(Logger.T, "Invalid identity scope parameter format found : {}", paramValue);
             }
        } 
        // Reached when the expression or gateway is null, the expression is malformed, the type is
        // unknown or the gateway returned no map.
        return null;
    }
    
    /**
     * A direct key match wins over a JSON path lookup, including values cached by earlier path
     * lookups.
     */
    public static Object getIdentityAttributeValue(Map<String, Object> identityTokens, String tokenPath) {
        if (identityTokens.containsKey(tokenPath)) {
            return identityTokens.get(tokenPath);
        } 
        // The cast expects "raw_response" to be a String. If it is absent, the path lookup below
        // yields null.
        String rawResponse  = (String) identityTokens.get("raw_response");
        String attributeValue = extractAttributeFromJSON(rawResponse, tokenPath);
        // Blank results are not cached, so a missing attribute is re-evaluated against the raw
        // response on every call.
        if (StringUtils.isNotBlank(attributeValue)) {
            identityTokens.put(tokenPath, attributeValue);
        }
        return attributeValue;
    }
    
    public static String extractAttributeFromJSON(String rawResponse, String tokenPath) {
        if (StringUtils.isNotBlank(rawResponse)) {
           // Jayway parses the raw JSON, and the project's JsonPath reader applies tokenPath to
           // the parsed document. The result is cast to String.
           return (String) com.solvavo.middleware.connectors.json.JsonPath.read(JsonPath.parse(rawResponse),
                   tokenPath);
        } 
        return null;
    }
    
    /**
     * The private constructor keeps this static helper from being instantiated.
     */
    private IdentityProviderUtil() {}

}
