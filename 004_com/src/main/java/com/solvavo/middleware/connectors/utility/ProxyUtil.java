/*
 * Applies the configured outbound proxy to one request. initProxy reads host, port, user,
 * password, NTLM domain and authentication mode from ProxyServerProperties, rejects an NTLM user
 * who has no domain, and passes the values to initProxySettings. That method puts the credentials
 * in the HttpContext and the proxy in the request's RequestConfig. Because the two go to different
 * places, the same request and context must both be passed to execute afterwards, as
 * HttpMethodUtils.executeHttpRequest does.
 */
package com.solvavo.middleware.connectors.utility;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.config.ProxyServerProperties;

import java.io.IOException;
import java.net.MalformedURLException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.protocol.HttpContext;

/**
 * Util class to configure proxy settings for {@link HttpRequestBase}.
 *
 */
public final class ProxyUtil {

    private static final Logger LOGGER = Logger.getLogger(ProxyUtil.class);

    /**
     * Used when the port setting is missing or not a number.
     */
    private static final int DEFAULT_PROXY_PORT = 80;

    /**
     * Init proxy settings for the given request
     * 
     * @param uriRequest
     *            {@link HttpRequestBase}
     * @param context
     *            {@link HttpContext}
     * @param ignoreProxy
     *            proxy configuration ignored if true
     * @throws IOException
     *            if an NTLM proxy user is configured without an NT domain
     */
    public static void initProxy(HttpRequestBase uriRequest, HttpContext context, boolean ignoreProxy) throws IOException {

        final String proxyHost = (String) ProxyServerProperties.PROXY_HOST.getFromConfig();
        // Nothing changes when no proxy host is configured or when the caller asks to ignore the
        // proxy.
        if (StringUtils.isNotEmpty(proxyHost) && !ignoreProxy) {
            final String proxyUser = (String) ProxyServerProperties.PROXY_USERID.getFromConfig();
            final String proxyPassword = (String) ProxyServerProperties.PROXY_PWD.getFromConfig();
            final String proxyDomain = (String) ProxyServerProperties.PROXY_NTLM_DOMAIN_VALUE.getFromConfig();
            final String proxyAutMode = (String) ProxyServerProperties.PROXY_AUTHENTICATION_MODE_VALUE.getFromConfig();
            // The comparison ignores case, so ntlm and NTLM both select NT credentials.
            final boolean isNtlmProxy = ("NTLM").equalsIgnoreCase(proxyAutMode);

            // NumberUtils.toInt returns 80 for null or unparsable text; for example, 8o80 gives
            // 80.
            int proxyPort = NumberUtils.toInt((String) ProxyServerProperties.PROXY_PORT.getFromConfig(), DEFAULT_PROXY_PORT);
            LOGGER.D().debugLog(Logger.T, "Proxy host: {} Proxy port: {} Proxy domain: {}", proxyHost, proxyPort, proxyDomain);

            // An NTLM user without a domain is rejected early. NTLM mode with no user needs no
            // domain, because no credentials are set in that case.
            if (StringUtils.isNotEmpty(proxyUser) && isNtlmProxy && StringUtils.isEmpty(proxyDomain)) {
                throw new IOException("Please set " + ProxyServerProperties.PROXY_NTLM_DOMAIN_VALUE.getName() + " NT Domain Name in JAVA_OPTS");
            }

            LOGGER.D().debugLog(Logger.T, "NT Domain Name: {}", proxyDomain);
            initProxySettings(uriRequest, context, proxyHost, proxyPort, proxyUser, proxyPassword, proxyDomain, isNtlmProxy);
        }
    }

    /**
     * Helper method to configure proxy settings for {@link HttpRequestBase}
     */
    private static void initProxySettings(HttpRequestBase httpMethod, HttpContext httpContext, final String proxyHost, final int proxyPort, final String proxyUsername,
            final String proxyPassword, final String proxyNtlmDomain, final boolean isNtlmProxy) throws MalformedURLException {

        CredentialsProvider provider = new BasicCredentialsProvider();
        HttpHost proxy = new HttpHost(proxyHost, proxyPort);
        // Credentials are registered only when both user and password are non-empty; otherwise the
        // proxy is used without authentication.
        if (StringUtils.isNotEmpty(proxyUsername) && StringUtils.isNotEmpty(proxyPassword)) {

            Credentials proxyCreds = new UsernamePasswordCredentials(proxyUsername, proxyPassword);
            if (isNtlmProxy) {
                // For NTLM, the proxy host name is passed as the workstation argument of
                // NTCredentials.
                proxyCreds = new NTCredentials(proxyUsername, proxyPassword, proxyHost, proxyNtlmDomain);
            }

            // The scope is limited to the proxy's host and port, so these credentials are matched
            // only to the proxy and not to the target server.
            provider.setCredentials(new AuthScope(proxy.getHostName(), proxy.getPort()), proxyCreds);
            httpContext.setAttribute(HttpClientContext.CREDS_PROVIDER, provider);
        }

        // Copying an existing config keeps the request's timeouts and other settings and adds only
        // the proxy; without one, the client's defaults cover everything else.
        RequestConfig.Builder requestConfigBuilder = httpMethod.getConfig() != null ? RequestConfig.copy(httpMethod.getConfig()) : RequestConfig.custom();
        RequestConfig config = requestConfigBuilder.setProxy(proxy).build();
        httpMethod.setConfig(config);
    }

    private ProxyUtil() {
    }
}
