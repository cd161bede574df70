/*
 * Applies the proxy configured in server properties to an Apache HttpClient request. When a proxy
 * host is set and the caller does not ask to skip it, initProxy reads the user, password, NTLM
 * domain, auth mode and port and checks that NTLM has a domain. It then calls initProxySettings,
 * which sets the proxy on the request config. If both a user and a password are present, it also
 * puts a credentials provider on the context.
 */
package com.solvavo.middleware.connectors;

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
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.protocol.HttpContext;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ProxyUtil {
    private static final Logger LOGGER = LogManager.getLogger(ProxyUtil.class);

    private ProxyUtil() {
    }

    /**
     * An empty proxy host or ignoreProxy set to true leaves both the request and the context
     * untouched.
     */
    public static void initProxy(HttpRequestBase uriRequest, HttpContext context, boolean ignoreProxy) throws IOException {
        String proxyHost = (String) ProxyServerProperties.PROXY_HOST.getFromConfig();
        if (!StringUtils.isEmpty(proxyHost) && !ignoreProxy) {
            String proxyUser = (String) ProxyServerProperties.PROXY_USERID.getFromConfig();
            String proxyPassword = (String) ProxyServerProperties.PROXY_PWD.getFromConfig();
            String proxyDomain = (String) ProxyServerProperties.PROXY_NTLM_DOMAIN_VALUE.getFromConfig();
            String proxyAutMode = (String) ProxyServerProperties.PROXY_AUTHENTICATION_MODE_VALUE.getFromConfig();
            boolean isNtlmProxy = "NTLM".equalsIgnoreCase(proxyAutMode);
            // The port falls back to 80 when it is missing or not a number.
            int proxyPort = NumberUtils.toInt((String) ProxyServerProperties.PROXY_PORT.getFromConfig(), 80);
            LOGGER.debug("ProxyHost: {} ProxyPort: {}- ntDomain: {}", proxyHost, proxyPort, proxyDomain);
            // An NTLM proxy with a user must have a domain; otherwise an IOException is thrown
            // before any setting is applied.
            if (!StringUtils.isEmpty(proxyUser) && isNtlmProxy) {
                if (StringUtils.isEmpty(proxyDomain)) {
                    throw new IOException("Please set " + ProxyServerProperties.PROXY_NTLM_DOMAIN_VALUE.getName() + " NT Domain Name in JAVA_OPTS");
                }
                LOGGER.debug("NT Domain Name : {}", proxyDomain);
            }
            initProxySettings(uriRequest, context, proxyHost, proxyPort, proxyUser, proxyPassword,
                proxyDomain, isNtlmProxy);
        }
    }

    /**
     * Initializes the proxy settings of the request
     * 
     * @param httpMethod
     * @param httpContext
     * @throws MalformedURLException
     */
    private static void initProxySettings(HttpRequestBase httpMethod, HttpContext httpContext, String proxyHost, int proxyPort, String proxyUsername,
        String proxyPassword, String proxyNtlmDomain, boolean isNtlmProxy) throws MalformedURLException {
        BasicCredentialsProvider provider = new BasicCredentialsProvider();
        // Checked again because this method receives the host as a parameter.
        if (StringUtils.isNotEmpty(proxyHost)) {
            HttpHost proxy = new HttpHost(proxyHost, proxyPort);
            // If proxy requires authentication, generate credentials from the proxy properties
            if (StringUtils.isNotEmpty(proxyUsername) && StringUtils.isNotEmpty(proxyPassword)) {
                Credentials proxyCreds = new UsernamePasswordCredentials(proxyUsername, proxyPassword);
                if (isNtlmProxy) {
                    proxyCreds = new NTCredentials(proxyUsername, proxyPassword, proxyHost, proxyNtlmDomain);
                }
                ((CredentialsProvider) provider).setCredentials(new AuthScope(proxy.getHostName(), proxy.getPort()), proxyCreds);

                // This is the HttpClient context key for the credentials provider; it replaces any
                // provider already set on the context.
                httpContext.setAttribute("http.auth.credentials-provider", provider);
            }
            // Copying the existing config keeps its timeouts and other settings, so only the proxy
            // changes.
            RequestConfig.Builder requestConfigBuilder = httpMethod.getConfig() != null ?
                    RequestConfig.copy(httpMethod.getConfig()) : RequestConfig.custom();
            RequestConfig config = requestConfigBuilder.setProxy(proxy).build();
            httpMethod.setConfig(config);
        }
    }

}
