/*
 * Supplies one fixed user and password to Apache HttpClient, choosing the credential type from the
 * scheme of the AuthScope being asked about. NTLM and Negotiate get NTCredentials with host and
 * domain, Basic and Digest get UsernamePasswordCredentials, and any other scheme gets null.
 * setCredentials and clear do nothing.
 */
package com.solvavo.middleware.connectors;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.lang.StringUtils;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Providing credentials in ntlm, negotiate, basic and digest webservices
 */
public class CustomCredentialsProvider implements CredentialsProvider {

	private static final Logger LOGGER = LogManager.getLogger(CustomCredentialsProvider.class);
	private final String user;
	private final String pwd;
	/**
	 * Not final because getCredentials fills it with the local host name when it is blank and
	 * keeps that name for later calls.
	 */
	private String host;
	private final String domain;

	public CustomCredentialsProvider(String user, String pwd, String host, String domain) {
		super();
		this.user = user;
		this.pwd = pwd;
		this.host = host;
		this.domain = domain;
	}

	public Credentials getCredentials(final AuthScope authScope) {
		if (authScope == null) {
			throw new IllegalArgumentException("Authentication scope may not be null");
		}
		if ("NTLM".equalsIgnoreCase(authScope.getScheme()) || "Negotiate".equalsIgnoreCase(authScope.getScheme())) {
			// A null or empty host is replaced by this machine's name; if that lookup fails, the
			// warning is logged and NTCredentials is still built with the empty host.
			if(StringUtils.isEmpty(host)) {
				try {
					host = InetAddress.getLocalHost().getHostName();
				} catch (UnknownHostException e) {
					LOGGER.warn("error in getting credentials" , e);
				}
			}
			return new NTCredentials(user, pwd, host, domain);
		} else if("Basic".equalsIgnoreCase(authScope.getScheme()) || "Digest".equalsIgnoreCase(authScope.getScheme())){
			return new UsernamePasswordCredentials(user, pwd);
		}
		return null;
	}

	// NO use
	@Override
	public void setCredentials(AuthScope authscope, Credentials credentials) {

	}

	// NO use
	@Override
	public void clear() {

	}

}
