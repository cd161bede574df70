/*
 * Declares proxy connection settings as typed config keys, plus the text that names the NTLM
 * authentication mode.
 */
package com.solvavo.middleware.config;

public final class ProxyServerProperties extends ConfigProperty {
    public static final String AUTHENTICATION_MODE_NTLM = "NTLM";
    public static final ProxyServerProperties KONY_SERVER_FORCE_ENABLE_PROXY = new ProxyServerProperties("KONY_SERVER_FORCE_ENABLE_PROXY", Boolean.class, false);
    /**
     * These keys default to null, so getDefaultValue returns null, and validate logs null as the
     * default when a key is missing.
     */
    public static final ProxyServerProperties PROXY_HOST = new ProxyServerProperties("kony.http.proxyHost", String.class, null);
    /**
     * The port is String-typed, so validate accepts any non-blank text without a numeric check.
     */
    public static final ProxyServerProperties PROXY_PORT = new ProxyServerProperties("kony.http.proxyPort", String.class, null);
    public static final ProxyServerProperties PROXY_USERID = new ProxyServerProperties("kony.http.proxyUser", String.class, null);
    public static final ProxyServerProperties PROXY_PWD = new ProxyServerProperties("kony.http.proxyPassword", String.class, null);
    public static final ProxyServerProperties PROXY_NTLM_DOMAIN_VALUE = new ProxyServerProperties("kony.proxy.ntlm.domainName", String.class, null);
    public static final ProxyServerProperties PROXY_AUTHENTICATION_MODE_VALUE = new ProxyServerProperties("kony.proxy.authentication.mode", String.class, null);
    
    private <T extends Comparable<T>> ProxyServerProperties(final String name, final Class<T> type, final T defaultValue) {
        super(name, type, defaultValue);
    }
}
