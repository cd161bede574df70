/*
 * Resolves a dotted token expression against identity data that the gateway holds. The first
 * segment names the identity provider and the second selects its security or profile attributes.
 * The rest is a JSON path applied to the provider's raw JSON response, which the attributes carry
 * under raw_response.
 */
package com.solvavo.middleware.identityproviders;

import com.wellato.api.gateway.core.IGateway;
import com.wellato.api.gateway.exception.GatewayException;
import com.solvavo.jsonpath.JsonPath;
import com.solvavo.middleware.exceptions.MBaaSException;

import java.net.URISyntaxException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class MBaaSIdentityProviderUtil {

	private static final Logger logger = Logger.getLogger(MBaaSIdentityProviderUtil.class);
	
	/**
	 * Fetches the identity token provided in the token expression from the IGateway object
	 * @param tokenExpression 
	 * 	identityProviderName.security.jsonPath
	 * 	identityProviderName.profile.jsonPath
	 * @param gateway
	 * @return
	 * @throws MBaaSException
	 * @throws URISyntaxException 
	 */
	public static Object fetchIdentityToken(String tokenExpression, IGateway gateway) throws MBaaSException, GatewayException, URISyntaxException, JSONException {
		logger.debug("Fetching the Identity Tokens");
		logger.debug("Token Expression:"+tokenExpression);
		// Java's split drops trailing empty segments, so "idp.security." yields two parts and is
		// rejected by the length check.
		String[] tokens = tokenExpression.split("\\.");
		if(tokens.length < 3) {
			throw new MBaaSException("Identity token is invalid");
		}
		logger.debug("tokens:"+tokens);
		String identityProviderName = tokens[0];
		String tokenType = tokens[1];
		// Everything after the second dot is the path, dots included: for "idp.security.user.id"
		// the offset is 3+8+2=13, giving "user.id".
		String tokenPath = tokenExpression.substring(tokens[0].length()+tokens[1].length()+2);
		logger.debug("tokentype :"+tokenType+"\t tokenpath:"+tokenPath);
		Map<String,Object> identityTokens;
		// The type match ignores case, so "Profile" also selects user attributes; any other type
		// fails.
		if (tokenType.equalsIgnoreCase("security")) identityTokens = gateway.getSecurityAttributes(identityProviderName, false);
		else if (tokenType.equalsIgnoreCase("profile")) identityTokens = gateway.getUserAttributes(identityProviderName);
		else throw new MBaaSException("Identity token type is invalid");

		if(null == identityTokens) {
			throw new MBaaSException("Failed to retrieve the Identity Tokens for the specified identity provider");
		}
		logger.debug("identitytokens size"+identityTokens.size());

        String rawResponse = null;
		rawResponse = (String) identityTokens.get("raw_response");
		if (StringUtils.isBlank(rawResponse)) {
			logger.debug("Raw Response is Empty");
		}
		// The raw_response entry must hold JSON object text; JsonPath then reads the path from
		// that object.
		JSONObject json = new JSONObject(rawResponse);
		return JsonPath.read(json, tokenPath);
	}

}
