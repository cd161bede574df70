/*
 * Immutable holder for the environment id, host name and trusted authentication URL of the server
 * a request comes from; values are stored exactly as passed, nulls included.
 */
package com.solvavo.middleware.emailengine;

/**
 * 
 * Class represents Server Info
 */
public class ServerInfo {

	private final String environmentId;
	private final String hostName;
	private final String trustedAuthURL;

	public ServerInfo(String environmentId, String hostName, String trustedAuthURL) {
		this.environmentId = environmentId;
		this.hostName = hostName;
		this.trustedAuthURL = trustedAuthURL;
	}

	public String getEnvironmentId() {
		return environmentId;
	}

	public String getHostName() {
		return hostName;
	}

	public String getTrustedAuthURL() {
		return trustedAuthURL;
	}

}
