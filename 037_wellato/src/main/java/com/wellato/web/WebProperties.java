/*
 * Declares the web layer's configuration keys as typed constants with defaults; the private
 * constructor keeps the set fixed to these instances.
 */
package com.wellato.web;

import com.solvavo.middleware.config.ConfigProperty;

import java.time.Duration;

public final class WebProperties extends ConfigProperty {
    public static final String DEFAULT_CONTENT_TYPE = "";

    public static final WebProperties CONTENT_TYPE_MAPPINGS = new WebProperties(
            "KONY_SERVER_APPS_CONTENTTYPE_MAPPINGS", String.class, "{}");
    /**
     * The default is one day in seconds, 86400.
     */
    public static final WebProperties CACHE_MAX_AGE = new WebProperties("KONY_SERVER_APPS_CACHE_CONTROL_AGE",
            Integer.class, Duration.ofDays(1L).getSeconds());
    public static final WebProperties ENABLE_HTTP_SESSION = new WebProperties(
            "KONY_SERVER_APPS_ENABLE_SESSION_CACHING", String.class, "true");
    public static final WebProperties CUSTOM_RESPONSE_HEADERS = new WebProperties(
            "KONY_SERVER_APPS_WEB_RESPONSE_HEADERS", String.class, "[]");

    private WebProperties(String name, Class<?> type, Object defaultValue) {
        // Raw casts let keys of mixed types reach the superclass; each default must be Comparable,
        // as String and Long are.
        super(name, (Class) type, (Comparable) defaultValue);
    }
}
