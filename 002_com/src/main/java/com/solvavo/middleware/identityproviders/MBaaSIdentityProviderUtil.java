/*
 * Resolves an identity-token expression of the form provider.type.attribute against the gateway's
 * attribute maps for that provider. fetchIdentityToken splits the expression and picks the
 * security or profile map from the middle segment. It then hands the remainder to
 * getIdentityAttributeValue, which returns a direct map entry or falls back to a JSON path query
 * over the map's "raw_response" string through extractAttributeFromJSON. Values found by the JSON
 * path are written back into the map, so later lookups for the same path take the direct branch.
 * Malformed expressions, unknown types and missing maps are logged and yield null, while gateway
 * exceptions propagate to the caller.
 */
package com.solvavo.middleware.identityproviders;

import com.jayway.jsonpath.JsonPath;
import com.wellato.api.gateway.Gateway;
import com.wellato.api.gateway.GatewayException;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Identity Provider utility class
 * 
 *
 */

public final class MBaaSIdentityProviderUtil {

    private static final Logger LOGGER = LogManager.getLogger(MBaaSIdentityProviderUtil.class);
    
    public static final String IDENTITY_ATTRIBUTE_TYPE_PROFILE = "profile";
    
    public static final String IDENTITY_ATTRIBUTE_TYPE_SECURITY = "security";

    
    /**
     * Private so the class cannot be instantiated; it offers only static helpers.
     */
    private MBaaSIdentityProviderUtil() {
        
    }
    
    /**
     * Fetch the Identity token for the specified parameter value
     * @param paramValue
     * @param gateway
     * @return
     * @throws GatewayException
     */
    @SuppressWarnings("all")
    public static Object fetchIdentityToken(String paramValue, Gateway gateway) throws GatewayException {
        LOGGER.debug("Fetching the Identity Tokens, Token Expression : {}", paramValue);
        // A null expression or gateway returns null without logging an error.
        if (paramValue != null && gateway != null) {
            // Splits on literal dots, since the regex dot is escaped. At least three segments are
            // needed: provider, attribute type and attribute name.
            String[] tokens = paramValue.split("\\.");
            if (tokens.length >= 3) {
                String identityProviderName = null;
                String identityAttributeType = null;
                String attributeName = null;
                Map<String, Object> identityTokens = null;

                identityProviderName = tokens[0];
                identityAttributeType = tokens[1];
                // The attribute name is cut from the original string rather than taken from the
                // split array, so dots inside it survive. For "idp.security.user.email" the offset
                // is 3 + 8 + 2 = 13, giving "user.email".
                attributeName = paramValue
                        .substring(identityProviderName.length() + identityAttributeType.length() + 2);

                LOGGER.debug("Identity provider name : {}, attribute type :{}, attribute name : {}",
                        identityProviderName, identityAttributeType, attributeName);
                // The type is matched case-insensitively. Any value other than security or profile
                // leaves identityTokens null, which leads to the error log below and a null
                // result.
                if (IDENTITY_ATTRIBUTE_TYPE_SECURITY.equalsIgnoreCase(identityAttributeType)) {
                    identityTokens = gateway.getSecurityAttributes(identityProviderName, false);
                } else if (IDENTITY_ATTRIBUTE_TYPE_PROFILE.equalsIgnoreCase(identityAttributeType)) {
                    identityTokens = gateway.getUserAttributes(identityProviderName);
                } else {
                    LOGGER.error("Invalid Identity attribute type found : {}", identityAttributeType);
                }
                if (identityTokens != null) {
                    LOGGER.debug("Identitytokens size {}", identityTokens.size());
                    return getIdentityAttributeValue(identityTokens, attributeName);
                }
                LOGGER.error("Failed to retrieve the Identity Tokens for the specified identity provider");
            } else {
                LOGGER.error("Invalid identity scope parameter format found : {}", paramValue);
            }
        }
        return null;
    }

    /**
     * Get the identity attribute value
     * @param identityTokens
     * @param tokenPath
     * @return
     */
    @SuppressWarnings("all")
    public static Object getIdentityAttributeValue(Map<String, Object> identityTokens, String tokenPath) {
        String attributeValue = null;
        // A key equal to the whole path wins before any JSON parsing, and this includes values
        // cached by an earlier call.
        if (identityTokens.containsKey(tokenPath)) {
            return identityTokens.get(tokenPath);
        } else {
            // The fallback expects the provider's unparsed response stored as a String under
            // "raw_response". If it is missing or blank, extractAttributeFromJSON returns null.
            String rawResponse = (String) identityTokens.get("raw_response");
            attributeValue = extractAttributeFromJSON(rawResponse, tokenPath);
            if (StringUtils.isNotBlank(attributeValue)) {
                // Writes into the map the caller passed in. Only non-blank results are cached, so
                // a failed lookup is tried again against the raw response next time.
                identityTokens.put(tokenPath, attributeValue);
            }
        }
        return attributeValue;
    }

    /**
     * Extract the attribute value from the rawResponse JSON object
     * @param rawResponse
     * @param tokenPath
     * @return
     */
    public static String extractAttributeFromJSON(String rawResponse, String tokenPath) {
        String attributeValue = null;
        // The raw text is parsed with the Jayway library, and the path is then evaluated through
        // the middleware's own JsonPath reader. The result is cast to String, so the path must
        // select a string value.
        if (StringUtils.isNotBlank(rawResponse)) {
            return (String) com.solvavo.middleware.connectors.json.JsonPath.read(JsonPath.parse(rawResponse), tokenPath);
        }
        return attributeValue;
    }

}
