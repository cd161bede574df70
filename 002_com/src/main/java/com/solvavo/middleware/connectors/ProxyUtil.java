/*
 * Points one Apache HttpClient request at the forward proxy named in configuration and, when
 * credentials are configured, registers them in the request's context. initProxy reads the proxy
 * properties and checks the NTLM domain rule, then hands everything to initProxySettings, which
 * builds the credentials provider and the proxy RequestConfig. Nothing changes when no proxy host
 * is configured or the caller asks to ignore the proxy.
 */
package com.solvavo.middleware.connectors;

import com.solvavo.middleware.config.ProxyServerProperties;

import java.io.IOException;
import java.net.MalformedURLException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.protocol.HttpContext;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ProxyUtil {
	private static final Logger LOGGER = LogManager.getLogger(ProxyUtil.class);

	public static void initProxy(HttpRequestBase uriRequest, HttpContext context, boolean ignoreProxy)
			throws IOException {

		String proxyHost = (String) ProxyServerProperties.PROXY_HOST.getFromConfig();
		if (StringUtils.isNotEmpty(proxyHost) && !ignoreProxy) {
			String proxyUser = (String) ProxyServerProperties.PROXY_USERID.getFromConfig();
			String proxyPassword = (String) ProxyServerProperties.PROXY_PWD.getFromConfig();
			String proxyDomain = (String) ProxyServerProperties.PROXY_NTLM_DOMAIN_VALUE.getFromConfig();
			String proxyAutMode = (String) ProxyServerProperties.PROXY_AUTHENTICATION_MODE_VALUE.getFromConfig();
			boolean isNtlmProxy = "NTLM".equalsIgnoreCase(proxyAutMode);

			// A missing or non-numeric port falls back to 80, so a value of "abc" yields port 80
			// rather than an error.
			int proxyPort = NumberUtils.toInt((String) ProxyServerProperties.PROXY_PORT.getFromConfig(), 80);
			LOGGER.debug("ProxyHost: {} ProxyPort: {}- ntDomain: {}", proxyHost, proxyPort, proxyDomain);
			// NTLM with a user but no domain fails with an IOException before the request is
			// touched; NTLM mode without a user skips this check.
			if (StringUtils.isNotEmpty(proxyUser) && isNtlmProxy) {
				if (StringUtils.isEmpty(proxyDomain)) {
					throw new IOException(
							"Please set " + ProxyServerProperties.PROXY_NTLM_DOMAIN_VALUE.getName() + " NT Domain Name in JAVA_OPTS");
				}
				LOGGER.debug("NT Domain Name : {}", proxyDomain);
			}
			initProxySettings(uriRequest, context, proxyHost, proxyPort, proxyUser, proxyPassword, proxyDomain,
					isNtlmProxy);
		}
	}

	private static void initProxySettings(HttpRequestBase httpMethod, HttpContext httpContext, String proxyHost,
			int proxyPort, String proxyUsername, String proxyPassword, String proxyNtlmDomain, boolean isNtlmProxy)
			throws MalformedURLException {

		BasicCredentialsProvider provider = new BasicCredentialsProvider();

		if (StringUtils.isNotEmpty(proxyHost)) {
			HttpHost proxy = new HttpHost(proxyHost, proxyPort);
			// Credentials are registered only when both user and password are non-empty; otherwise
			// the proxy is still set, unauthenticated.
			if (StringUtils.isNotEmpty(proxyUsername) && StringUtils.isNotEmpty(proxyPassword)) {
				Credentials proxyCreds = new UsernamePasswordCredentials(proxyUsername, proxyPassword);
				// In NTLM mode the plain credentials are replaced by NT credentials carrying the
				// domain.
				if (isNtlmProxy) {
					proxyCreds = new NTCredentials(proxyUsername, proxyPassword, proxyHost, proxyNtlmDomain);
				}
				// The scope ties these credentials to the proxy's host and port only.
				provider.setCredentials(new AuthScope(proxy.getHostName(), proxy.getPort()), proxyCreds);
				// HttpClient reads its credentials provider from this attribute, so it must be set
				// on the same context later passed to execute.
				httpContext.setAttribute("http.auth.credentials-provider", provider);
			}
			// Copying an existing config keeps its timeouts and other settings; only the proxy is
			// overwritten.
			RequestConfig.Builder requestConfigBuilder = httpMethod.getConfig() != null
					? RequestConfig.copy(httpMethod.getConfig())
					: RequestConfig.custom();
			RequestConfig config = requestConfigBuilder.setProxy(proxy).build();
			httpMethod.setConfig(config);
		}
	}

	private ProxyUtil() {
	}
}
