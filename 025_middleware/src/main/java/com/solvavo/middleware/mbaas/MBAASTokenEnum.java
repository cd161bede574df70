/*
 * Provides the JSON key names, through name(), used in login requests and replies.
 */
package com.solvavo.middleware.mbaas;

public enum MBAASTokenEnum {
	userid, whoami, profile, refresh_token, email, firstname, lastname, claims_token, value, exp;
}
