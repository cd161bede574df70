/*
 * Resolves a dotted token expression to a value inside an identity provider's raw response held by
 * the gateway. The first segment of the expression names the provider, the second picks security
 * or profile attributes, and the rest is a JsonPath applied to the parsed raw_response string.
 */
package com.solvavo.middleware.identityproviders;

import com.wellato.api.gateway.Gateway;
import com.wellato.api.gateway.GatewayException;
import com.solvavo.jsonpath.JsonPath;
import com.solvavo.middleware.exceptions.MBaaSException;

import java.net.URISyntaxException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains the  methods for the various uses cases in Auth Provider
 * Implementations.
 * 
 *
 */

public final class MBaaSIdentityProviderUtil {

	private static final Logger logger = Logger.getLogger(MBaaSIdentityProviderUtil.class);
	 
	public static Object fetchIdentityToken(String tokenexpression, Gateway gatewayObj) throws MBaaSException, GatewayException,
			URISyntaxException, JSONException {
		logger.debug("Fetching the Identity Tokens");
		logger.debug("Token Expression:" + tokenexpression);
		// The expression needs at least three dot-separated segments (provider, type and path) or
		// it is rejected.
		String[] tokens = tokenexpression.split("\\.");
		if (tokens.length < 3) {
			throw new MBaaSException("Identity token is invalid");
		}
		logger.debug("tokens:" + tokens);
		String identityprovidername = tokens[0];
		String tokentype = tokens[1];
		// The path is everything after the second dot, so the dots inside it survive: for
		// idp.security.a.b the offset is 3 + 8 + 2 = 13 and the path is a.b.
		String tokenPath = tokenexpression.substring(tokens[0].length() + tokens[1].length() + 2);
		logger.debug("tokentype :"+tokentype+"\t tokenpath:"+tokenPath);
		Map<String, Object> identitytokens = null;
		// The type is matched without regard to case, and any type other than security or profile
		// fails before the gateway is called.
		if (tokentype.equalsIgnoreCase("security")) {
			identitytokens = gatewayObj.getSecurityAttributes(identityprovidername, false);
		} else if (tokentype.equalsIgnoreCase("profile")) {
			identitytokens = gatewayObj.getUserAttributes(identityprovidername);
		} else {
			throw new MBaaSException("Identity token type is invalid");
		}
		if (identitytokens == null) {
			throw new MBaaSException("Failed to retrieve the Identity Tokens for the specified identity provider");
		}
		logger.debug("identitytokens size"+identitytokens.size());
		String responseString=null;
		responseString = (String) identitytokens.get("raw_response");
		if(StringUtils.isBlank(responseString)){
			logger.debug("Raw Response is Empty");
		}	
		JSONObject object = new JSONObject(responseString);
		return JsonPath.read(object, tokenPath);
	}
	
	private MBaaSIdentityProviderUtil(){
		//Utility class only having static methods.For that making the constructor private.
	}
}
