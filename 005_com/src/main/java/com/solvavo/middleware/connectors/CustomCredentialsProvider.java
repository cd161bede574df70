/*
 * Supplies fixed credentials to HttpClient, with the type chosen by the authentication scheme the
 * server asks for. NTLM and negotiate get NT credentials with host and domain, Basic and Digest
 * get a plain username and password, and any other scheme gets none.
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

public class CustomCredentialsProvider implements CredentialsProvider {
	private String user, pwd, host, domain;

	public CustomCredentialsProvider(String user, String pwd, String host, String domain) {
		this.user = user;
		this.pwd = pwd;
		this.host = host;
		this.domain = domain;
	}

	@Override
	public Credentials getCredentials(final AuthScope authScope) {
		if (authScope == null) {
			throw new IllegalArgumentException("Authentication scope may not be null");
		}
		if ("NTLM".equalsIgnoreCase(authScope.getScheme())
				|| "negotiate".equalsIgnoreCase(authScope.getScheme())) {
			// With no host given, the local host name is looked up and kept in the field for later
			// calls. If the lookup fails, the host stays as it was.
			if (StringUtils.isEmpty(host)) {
				try {
					host = InetAddress.getLocalHost().getHostName();
				} catch (UnknownHostException e) {
				}
			}
			NTCredentials ntCredentials = new NTCredentials(this.user, this.pwd, this.host, this.domain);
			return ntCredentials;
		} else if ("Basic".equalsIgnoreCase(authScope.getScheme())
				|| "Digest".equalsIgnoreCase(authScope.getScheme())) {
			UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(this.user, this.pwd);
			return credentials;
		} else {
			// Returning null gives the client no credentials for this scheme.
			return null;
		}
	}

	@Override
	public void setCredentials(final AuthScope authscope, final Credentials credentials) {
	}

	@Override
	public void clear() {
	}
}
