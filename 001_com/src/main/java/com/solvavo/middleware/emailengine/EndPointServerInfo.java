/*
 * Immutable holder for a target endpoint's URL and authentication token, both fixed at
 * construction and returned unchanged, with no validation.
 */
package com.solvavo.middleware.emailengine;

/**
 * 
 * Class represents endpoint server info
 */
public class EndPointServerInfo {

	private final String url;
	private final String authenticationToken;

	public EndPointServerInfo(String url, String authenticationToken) {
		this.url = url;
		this.authenticationToken = authenticationToken;
	}

	public String getUrl() {
		return url;
	}

	public String getAuthenticationToken() {
		return authenticationToken;
	}

}
