/*
 * Reads the proxy host, port, user, password, NTLM domain and authentication mode from system
 * properties once, when the class is initialized, and applies them to an Apache HttpClient request
 * and its context. initProxy does nothing when no host is configured or the caller asks to ignore
 * the proxy. Otherwise it checks that an NTLM user also has a domain, then passes everything to
 * initProxySettings. That method sets the request's default-proxy route and, only when both user
 * and password are present, puts a credentials provider in the context. The property-backed fields
 * are public and not final, so reassigning them changes what later calls apply.
 */
package com.solvavo.middleware.connectors;

import java.io.IOException;
import java.net.MalformedURLException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Logger;

/**
 *
 * Applies the HTTP proxy settings taken from the system properties
 *
 */
public final class ProxyUtil {
	private static final Logger LOGGER = Logger.getLogger(ProxyUtil.class);
	public static String PROXY_HOST = System.getProperty("kony.http.proxyHost");
	public static String PROXY_PORT = System.getProperty("kony.http.proxyPort");
	public static String PROXY_USERID = System.getProperty("kony.http.proxyUser");
	public static String PROXY_PWD = System.getProperty("kony.http.proxyPassword");
	public static final String P_SVC = "pwd";
	public static final String SOCKET_TIMEOUT = "sockettimeout";
	public static final String AUTHENTICATION_MODE_NTLM = "NTLM";
	private static final String PROXY_AUTHENTICATION_MODE_PROP = "kony.proxy.authentication.mode";
	public static final String PROXY_NTLM_DOMAIN_PROP = "kony.proxy.ntlm.domainName";
	public static String PROXY_NTLM_DOMAIN_VALUE = System.getProperty("kony.proxy.ntlm.domainName");
	public static String PROXY_AUTHENTICATION_MODE_VALUE = System.getProperty(PROXY_AUTHENTICATION_MODE_PROP);

	public static void initProxy(HttpUriRequest uriRequest, HttpContext context) throws IOException {
		initProxy(uriRequest, context, false);
	}
	
	public static void initProxy(HttpUriRequest uriRequest, HttpContext context,boolean ignoreProxy) throws IOException {
		String proxyHost = PROXY_HOST;
		// A null or empty host makes the call a no-op, as does ignoreProxy being true.
		if (!StringUtils.isNotEmpty(proxyHost) || ignoreProxy) {
			return;
		}

		String proxyUser = PROXY_USERID;
		String proxyPassword = PROXY_PWD;
		String proxyDomain = PROXY_NTLM_DOMAIN_VALUE;
		String proxyAutMode = PROXY_AUTHENTICATION_MODE_VALUE;

		// This compares against the same text as AUTHENTICATION_MODE_NTLM, ignoring case, so
		// "ntlm" also matches; a null mode gives false.
		boolean isNtlmProxy = "NTLM".equalsIgnoreCase(proxyAutMode);
		// NumberUtils.toInt returns 80 when the property is null or not an integer, so "3128"
		// gives 3128 while "31x8" gives 80.
		int proxyPort = NumberUtils.toInt(PROXY_PORT, 80);

		LOGGER.debug("ProxyHost: " + PROXY_HOST + " ProxyPort: " + proxyPort + "- ntDomain: " + proxyDomain);

		// The domain is required only for an NTLM proxy with a user; without a user no credentials
		// are built, so the domain is not needed.
		if (StringUtils.isNotEmpty(proxyUser) && isNtlmProxy) {
			if (StringUtils.isEmpty(proxyDomain)) {
                throw new IOException("Please set kony.proxy.ntlm.domainName NT Domain Name in JAVA_OPTS");
			} else {
				LOGGER.debug("NT Domain Name :" + PROXY_NTLM_DOMAIN_VALUE);
			}
		}

		initProxySettings(uriRequest, context, proxyHost, proxyPort, proxyUser, proxyPassword, proxyDomain, isNtlmProxy);

	}

	public static void initProxySettings(HttpUriRequest httpMethod, HttpContext httpContext, String proxyHost, int proxyPort, String proxyUsername,
			String proxyPassword, String proxyNtlmDomain, boolean isNtlmProxy) throws MalformedURLException {
		BasicCredentialsProvider provider = new BasicCredentialsProvider();
		if (StringUtils.isNotEmpty(proxyHost)) {
			HttpHost proxy = new HttpHost(proxyHost, proxyPort);
			// A user without a password, or the reverse, still routes through the proxy but
			// registers no credentials.
			if (StringUtils.isNotEmpty(proxyUsername) && StringUtils.isNotEmpty(proxyPassword)) {
				Credentials proxyCreds = new UsernamePasswordCredentials(proxyUsername, proxyPassword);
				if (isNtlmProxy) {
					// The proxy host is passed as the NTCredentials workstation argument, and the
					// configured domain as the domain.
					proxyCreds = new NTCredentials(proxyUsername, proxyPassword, proxyHost, proxyNtlmDomain);
				}
				// The AuthScope is limited to the proxy's host and port, so these credentials
				// answer only challenges from that endpoint.
				provider.setCredentials(new AuthScope(proxy.getHostName(), proxy.getPort()), proxyCreds);
				// Setting the attribute under this key replaces any credentials provider the
				// context already held under the same key.
				httpContext.setAttribute("http.auth.credentials-provider", provider);
			}
			httpMethod.getParams().setParameter("http.route.default-proxy", proxy);
		}
	}

	/**
	 * The private constructor keeps this static-only class from being instantiated.
	 */
	private ProxyUtil() {

	}
}
