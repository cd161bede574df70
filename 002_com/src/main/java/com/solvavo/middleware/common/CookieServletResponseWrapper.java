/*
 * Response wrapper that sends the cache id cookie whatever transport mode the client names, and
 * reports cookie-only transport with no URL encoding.
 */
package com.solvavo.middleware.common;

import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("WeakerAccess")
public class CookieServletResponseWrapper extends AbstractResponseWrapper {

    public CookieServletResponseWrapper(HttpServletResponse response) {
        super(response);
    }


    /**
     * The mode is ignored, so addCacheIdCookie depends only on commit state and the cache id.
     */
    @Override
    protected boolean isCookieSupported(String cookieTransportMode) {
        return true;
    }

    @Override
    protected IntegrationValidationListener.CacheTransportMode getCookieTransport() {
        return IntegrationValidationListener.CacheTransportMode.COOKIE_ONLY;
    }

    @Override
    protected boolean isEncodeable() {
        return false;
    }

}
