/*
 * Resolves identity token expressions of the form provider.type.attribute against attributes held
 * by the gateway. fetchIdentityToken splits the expression and reads either the security or the
 * profile attribute map for the named provider. It then hands off to getIdentityAttributeValue,
 * which tries the attribute as a plain key and otherwise evaluates it as a JSON path over the
 * "raw_response" entry, caching any non-blank result back in the same map. A null input, an
 * expression with fewer than three parts, an unknown type or a missing map all lead to a null
 * result, logged as an error except when the input is null.
 */
package com.solvavo.middleware.identityproviders;

import com.jayway.jsonpath.JsonPath;
import com.wellato.api.gateway.Gateway;
import com.wellato.api.gateway.GatewayException;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class IdentityProviderUtil {
	private static final Logger LOGGER = LogManager.getLogger(IdentityProviderUtil.class);
	private IdentityProviderUtil() {
	}

	public static final String IDENTITY_ATTRIBUTE_TYPE_PROFILE = "profile";
	public static final String IDENTITY_ATTRIBUTE_TYPE_SECURITY = "security";

	public static Object fetchIdentityToken(String paramValue, Gateway gateway) throws GatewayException {
		LOGGER.debug("Fetching the Identity Tokens, Token Expression : {}", paramValue);
		if (paramValue != null && gateway != null) {
			final int minSize = 3;
			// The pattern is a regex, so the dot is escaped to split on literal dots.
			String[] tokens = paramValue.split("\\.");
			/*
			 * Expected format: <identityProviderName>.<security|profile>.<attributeName>
			 */
			if (tokens.length >= minSize) {
				Map<String, Object> identityTokens = null;
				String identityProviderName = tokens[0];
				String identityAttributeType = tokens[1];

				// The attribute name is cut from the original string rather than taken from
				// tokens[2], so dots inside it survive: for "sfdc.profile.address.city" the offset
				// is 4 + 7 + 2 = 13 and attributeName is "address.city".
				String attributeName = paramValue
						.substring(identityProviderName.length() + identityAttributeType.length() + 2);
				LOGGER.debug("Identity provider name : {}, attribute type :{}, attribute name : {}", identityProviderName,
						identityAttributeType, attributeName);
				if (IDENTITY_ATTRIBUTE_TYPE_SECURITY.equalsIgnoreCase(identityAttributeType)) {
					identityTokens = gateway.getSecurityAttributes(identityProviderName, false);
				} else if (IDENTITY_ATTRIBUTE_TYPE_PROFILE.equalsIgnoreCase(identityAttributeType)) {
					identityTokens = gateway.getUserAttributes(identityProviderName);
				} else {
					LOGGER.error("Invalid Identity attribute type found : {}", identityAttributeType);
				}

				if (identityTokens != null) {
					LOGGER.debug("Identitytokens size {}", identityTokens.size());
					// The lookup may add an entry to the map the gateway returned, so later calls
					// can find the value as a direct key.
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
	 * Fetching the Identity Attributee value from the Token map
	 * 
	 * @param identityTokens
	 * @param tokenPath
	 */
	public static Object getIdentityAttributeValue(Map<String, Object> identityTokens, String tokenPath) {
		// A direct key hit wins, so an exact key shadows a JSON path with the same text.
		if (identityTokens.containsKey(tokenPath)) {
			return identityTokens.get(tokenPath);
		} else {
			String rawResponse = (String) identityTokens.get("raw_response");
			String attributeValue = extractAttributeFromJSON(rawResponse, tokenPath);
			if (StringUtils.isNotBlank(attributeValue)) {
				// Only non-blank values are cached; a blank or missing value is extracted from the
				// raw response again on every call.
				identityTokens.put(tokenPath, attributeValue);
			}
			return attributeValue;
		}
	}

	/**
	 * Extract the Identity Attributes from the Raw Token
	 * 
	 * @param rawResponse
	 * @param tokenPath
	 */
	public static String extractAttributeFromJSON(String rawResponse, String tokenPath) {
		// A blank or absent raw response yields null without parsing; the value found at the path
		// is cast to String.
		if (StringUtils.isNotBlank(rawResponse)) {
			return (String) com.solvavo.middleware.connectors.json.JsonPath.read(JsonPath.parse(rawResponse),
					tokenPath);
		}
		return null;
	}
}
