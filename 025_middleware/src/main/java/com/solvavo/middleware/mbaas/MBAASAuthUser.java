/*
 * Parses the JSON reply of an accounts login call into a profile object, a refresh token and a
 * claims token with its value and expiry. A reply lacking any of the three top-level key names is
 * kept whole as the error text instead, and profile fields are read on demand through one lookup
 * helper.
 */
package com.solvavo.middleware.mbaas;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class MBAASAuthUser {
	
	private static final Logger LOGGER = LogManager.getLogger(MBAASAuthUser.class);


	private String claimsTokenValue;
	private String claimsToken;
	private String claimsTokenExp;
	private String refreshToken;
	private String error;
	private JSONObject profile;

	public MBAASAuthUser(String userDetails) throws JSONException {
		// The key names are matched only as substrings of the raw text before any parsing, so the
		// parsing and lookups below can still throw the JSONException the constructor declares.
		if (StringUtils.isNotBlank(userDetails) && userDetails.contains(MBAASTokenEnum.profile.name())
				&& userDetails.contains(MBAASTokenEnum.refresh_token.name())
				&& userDetails.contains(MBAASTokenEnum.claims_token.name())) {
			JSONObject userDetailsJson = new JSONObject(userDetails);
			this.profile = (JSONObject) userDetailsJson.get(MBAASTokenEnum.profile.name());
			this.refreshToken = userDetailsJson.get(MBAASTokenEnum.refresh_token.name()).toString();
			Object token = userDetailsJson.get(MBAASTokenEnum.claims_token.name());
			// claimsToken keeps the whole claims_token object as JSON text, and the next lines
			// pull out its members; e.g. {"value":"abc","exp":"123"} gives claimsTokenValue "abc"
			// and claimsTokenExp "123".
			this.claimsToken = token.toString();
			JSONObject claimsTokenJson = (JSONObject) token;
			this.claimsTokenValue = claimsTokenJson.get(MBAASTokenEnum.value.name()).toString();
			this.claimsTokenExp = claimsTokenJson.get(MBAASTokenEnum.exp.name()).toString();

		} else {
			// Only this branch sets error, and the token fields and profile stay null;
			// handShakeOauth reads a non-blank error as a failed login.
			this.error = userDetails;
		}
	}

	public String getClaimsToken() {
		return claimsToken;
	}

	public String getClaimsTokenExp() {
		return claimsTokenExp;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public JSONObject getProfile() {
		return profile;
	}

	public String getError() {
		return error;
	}

	public String getEmail() {
		return getFromProfile(MBAASTokenEnum.email);
	}

	public String getFirstName() {
		return getFromProfile(MBAASTokenEnum.firstname);
	}

	public String getLastName() {
		return getFromProfile(MBAASTokenEnum.lastname);
	}

	public String getClaimsTokenValue() {
		return claimsTokenValue;
	}

	void setClaimsTokenValue(String claimsTokenValue) {
		this.claimsTokenValue = claimsTokenValue;
	}

	/**
	 * Returns the member's string form, or logs and returns null when the profile has no such key.
	 */
	private String getFromProfile(MBAASTokenEnum key) {
		try {
			return profile.get(key.name()).toString();
		} catch (JSONException e) {
			LOGGER.error("Exception occurred while getting {} from MBaaS auth token", key.name(), e);
		}
		return null;
	}

}
