/*
 * Declares typed HTTP configuration keys. Each constant pairs a property name, its value type and
 * a default through ConfigProperty. DEFAULT_USER_AGENT is a plain string, not a configurable
 * property.
 */
package com.solvavo.middleware.connectors;

import com.solvavo.middleware.config.ConfigProperty;

/**
 * HTTP specific properties holder.
 */
public final class HttpProperties<T extends Comparable<T>> extends ConfigProperty<T>{

    public static final HttpProperties<Integer> MAX_CONNECTIONS_PER_HOST = new HttpProperties<>("maxHttpConnectionsPerHost", Integer.class,  500);
    public static final HttpProperties<Integer> MAX_CONNECTIONS_TOTAL = new HttpProperties<>("maxTotalHttpConnections", Integer.class, 2000);
    public static final HttpProperties<Boolean> ENABLE_GZIP_COMPRESSION = new HttpProperties<>("gzipCompressionEnabled", Boolean.class, false);
    /**
     * Defaults to false, so the default user agent string is not sent unless this is enabled.
     */
    public static final HttpProperties<Boolean> SEND_DEFAULT_USER_AGENT = new HttpProperties<>("send.default.user.agent", Boolean.class, false);
    public static final String DEFAULT_USER_AGENT = "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.1.7) Gecko/20091221 Firefox/3.5.7 (.NET CLR 3.5.30729)";

    /**
     * Private, so the constants in this class are the only instances.
     */
    private HttpProperties(String name, Class<T> type, T value) {
        super(name, type, value);
    }
}
