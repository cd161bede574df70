package com.wellato.mobilefabric.util;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * HTTP request helpers.
 */
public final class HttpUtil {

    private static final String X_FORWARDED_FOR = "X-Forwarded-For";

    private HttpUtil() {
    }

    /**
     * Address of the client: the first address of the X-Forwarded-For header when a proxy set it, else the
     * address the request came from.
     */
    public static String getRemoteAddress(final HttpServletRequest request) {
        if (request == null) {
            return null;
        }
        final String forwardedFor = request.getHeader(X_FORWARDED_FOR);
        if (StringUtils.isNotBlank(forwardedFor)) {
            final String first = StringUtils.substringBefore(forwardedFor, ",").trim();
            if (StringUtils.isNotEmpty(first)) {
                return first;
            }
        }
        return request.getRemoteAddr();
    }
}
