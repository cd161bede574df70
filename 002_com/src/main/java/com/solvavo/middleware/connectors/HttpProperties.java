/*
 * Declares HTTP connection settings read through the shared configuration base, each with a
 * property name, a value type and a default. The limits are 500 connections per host and 2000 in
 * total. Gzip compression and the default user agent are both off by default, and
 * dontEscapeXMLSpecialChars is a string that defaults to empty.
 */
package com.solvavo.middleware.connectors;

import com.solvavo.middleware.config.ConfigProperty;

public final class HttpProperties extends ConfigProperty {
    public static final HttpProperties MAX_CONNECTIONS_PER_HOST = new HttpProperties("maxHttpConnectionsPerHost",
            Integer.class, 500);
    public static final HttpProperties MAX_CONNECTIONS_TOTAL = new HttpProperties("maxTotalHttpConnections", Integer.class,
            2000);
    public static final HttpProperties ENABLE_GZIP_COMPRESSION = new HttpProperties("gzipCompressionEnabled", Boolean.class,
            false);
    public static final HttpProperties SEND_DEFAULT_USER_AGENT = new HttpProperties("send.default.user.agent",
            Boolean.class, false);

    public static final HttpProperties DONT_ESCAPE_XML_SPECIAL_CHARS_LIST = new HttpProperties(
            "dontEscapeXMLSpecialChars", String.class, "");

    /**
     * The private constructor restricts instances to these constants, and the bound keeps each
     * default comparable with its declared type.
     */
    private <T extends Comparable<T>> HttpProperties(String name, Class<T> type, T defaultValue) {
        super(name, type, defaultValue);
    }
}
