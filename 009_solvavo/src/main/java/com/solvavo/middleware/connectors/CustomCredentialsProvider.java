/*
 * Gives HttpClient fixed credentials chosen by the authentication scheme of the requested scope.
 * NTLM and Negotiate get NTCredentials, Basic and Digest get UsernamePasswordCredentials, and
 * every other scheme gets null. setCredentials and clear do nothing, so the constructor values are
 * the only source of credentials.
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

/**
 * Supplies fixed credentials for NTLM/Negotiate and Basic/Digest schemes.
 * For NTLM/Negotiate the local host name is used when no host was given.
 */
public class CustomCredentialsProvider implements CredentialsProvider {
	private String user;
	private String pwd;
	private String host;
	private String domain;

	public CustomCredentialsProvider(String user, String pwd, String host, String domain) {
		this.user = user;
		this.pwd = pwd;
		this.host = host;
		this.domain = domain;
	}

	@Override
	public void clear() {
	}

	@Override
	public Credentials getCredentials(AuthScope authScope) {
		if (authScope == null) {
			throw new IllegalArgumentException("Authentication scope may not be null");
		}
		if ("NTLM".equalsIgnoreCase(authScope.getScheme()) ||
				"negotiate".equalsIgnoreCase(authScope.getScheme())) {
			// An empty host is replaced with the local host name and saved in the field, so later
			// calls reuse it. If the lookup fails, the host stays empty.
			if (StringUtils.isEmpty(host)) {
				try {
					host = InetAddress.getLocalHost().getHostName();
				} catch (UnknownHostException ignore) {
				}
			}
			NTCredentials ntCredentials = new NTCredentials(user, pwd, host, domain);
			System.out.println(ntCredentials);
			return ntCredentials;
		} else if ("Basic".equalsIgnoreCase(authScope.getScheme()) ||
				"Digest".equalsIgnoreCase(authScope.getScheme())) {
			UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(user, pwd);
			return credentials;
		}
		// A scope with no scheme also ends here, because equalsIgnoreCase(null) is false.
		return null;
	}

	/**
	 * This method won't be used since credentials will be provided during
	 * constructor call itself.
	 */
	@Override
	public void setCredentials(AuthScope authscope, Credentials credentials) {
	}
}
