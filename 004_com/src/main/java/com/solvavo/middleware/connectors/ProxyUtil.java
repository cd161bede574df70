/*
 * Reads proxy settings from JVM system properties and applies them to an Apache HttpClient request
 * and its context. The caller passes the request and context to initProxy. It checks that a proxy
 * host is set and that the caller did not ask to bypass it, and it requires a domain when NTLM
 * mode has a user. It then hands the values to initProxySettings, which registers proxy
 * credentials on the context and sets the proxy on the request's config. The static fields are
 * filled once, when the class loads, so later changes to the properties are not seen.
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
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Logger;

public final class ProxyUtil {

    private static final Logger LOGGER = Logger.getLogger(ProxyUtil.class);

    private static String PROXY_HOST = System.getProperty("kony.http.proxyHost");

    private static String PROXY_PORT = System.getProperty("kony.http.proxyPort");

    private static String PROXY_USERID = System.getProperty("kony.http.proxyUser");
    private static String PROXY_PWD = System.getProperty("kony.http.proxyPassword");
    // for proxy's negotiation
    private static final String AUTHENTICATION_MODE_NTLM = "NTLM";
    private static final String PROXY_AUTHENTICATION_MODE_PROP = "kony.proxy.authentication.mode";
    private static final String PROXY_NTLM_DOMAIN_PROP = "kony.proxy.ntlm.domainName";
    private static String PROXY_NTLM_DOMAIN_VALUE = System.getProperty(PROXY_NTLM_DOMAIN_PROP);
    private static String PROXY_AUTHENTICATION_MODE_VALUE = System.getProperty(PROXY_AUTHENTICATION_MODE_PROP);
    private ProxyUtil() {
    }

    /**
     * Does nothing when no proxy host is configured or ignoreProxy is true, which leaves the
     * request to connect directly.
     */
    static void initProxy(HttpRequestBase uriRequest, HttpContext context, final boolean ignoreProxy) throws IOException {

        String proxyHost = PROXY_HOST;

        if (StringUtils.isNotEmpty(proxyHost) && !ignoreProxy) {
            String proxyUser = PROXY_USERID;
            String proxyPassword =  PROXY_PWD;
            String proxyDomain = PROXY_NTLM_DOMAIN_VALUE;
            String proxyAutMode = PROXY_AUTHENTICATION_MODE_VALUE;
            // The match ignores case, so "ntlm" also selects NTLM. Any other value, or no value,
            // means plain username and password credentials.
            boolean isNtlmProxy = AUTHENTICATION_MODE_NTLM.equalsIgnoreCase(proxyAutMode);
            // A missing or non-numeric port falls back to 80. For example, "8080" gives 8080 and
            // "abc" gives 80.
            int proxyPort = NumberUtils.toInt(PROXY_PORT, 80);
            LOGGER.debug("ProxyHost: " + PROXY_HOST + " ProxyPort: " + proxyPort + "- ntDomain: " + proxyDomain);
            // The domain is required only in NTLM mode with a user set. In that case the
            // IOException stops the request from being configured at all.
            if (StringUtils.isNotEmpty(proxyUser) && isNtlmProxy) {
                if (StringUtils.isEmpty(proxyDomain)) {
                    throw new IOException(
                            "Please set kony.proxy.ntlm.domainName NT Domain Name in JAVA_OPTS");
                } else {
                    LOGGER.debug("NT Domain Name :" + PROXY_NTLM_DOMAIN_VALUE);
                }
            }
            initProxySettings(uriRequest, context, proxyHost, proxyPort, proxyUser, proxyPassword, proxyDomain, isNtlmProxy);
        }
    }

    private static void initProxySettings(HttpRequestBase httpMethod, HttpContext httpContext, String proxyHost, int proxyPort,
            String proxyUsername, String proxyPassword, String proxyNtlmDomain, boolean isNtlmProxy) throws MalformedURLException {
        BasicCredentialsProvider provider = new BasicCredentialsProvider();

        // Repeats initProxy's host check, so a call with an empty host changes nothing.
        if (StringUtils.isNotEmpty(proxyHost)) {

            HttpHost proxy = new HttpHost(proxyHost, proxyPort);

            // setting proxy authentication credentials
            if (StringUtils.isNotEmpty(proxyUsername) && StringUtils.isNotEmpty(proxyPassword)) {
                // Credentials are set only when both the user and the password are non-empty. In
                // NTLM mode they are replaced by NTCredentials, with the proxy host passed as the
                // workstation.
                Credentials proxyCreds = new UsernamePasswordCredentials(proxyUsername, proxyPassword);
                if (isNtlmProxy) {
                    proxyCreds = new NTCredentials(proxyUsername, proxyPassword, proxyHost, proxyNtlmDomain);
                }
                
                // Scoping the credentials to the proxy's host and port keeps them from being
                // matched against other hosts.
                provider.setCredentials(new AuthScope(proxy.getHostName(), proxy.getPort()), proxyCreds);
                // Replaces any credentials provider already stored on the context.
                httpContext.setAttribute(HttpClientContext.CREDS_PROVIDER, provider);
            }
            
            // add the proxy to the request config
            RequestConfig.Builder requestConfigBuilder =httpMethod.getConfig() != null ? RequestConfig.copy(httpMethod.getConfig())
                    : RequestConfig.custom();
            // Copying an existing config keeps its timeouts and other settings, and only the proxy
            // is overwritten.
            RequestConfig config = requestConfigBuilder.setProxy(proxy).build();
            httpMethod.setConfig(config);
        }
    }

}
