/*
 * Wraps a servlet response so that the "cacheid" token travels to the client either inside
 * rewritten URLs or as a Set-Cookie header. The transport mode comes from a request header, or
 * from the configured default when that header is blank. setRequest must be called first, because
 * URL encoding, the cookie path and the mode checks all read the stored request. isCookieSupported
 * and isEncodeable resolve the EITHER mode by different tests, so in that mode both a cookie and a
 * URL parameter can be produced.
 */
package com.solvavo.middleware.common;

import com.solvavo.middleware.utilities.ConfigUtility;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class KHttpServletResponseWrapper extends HttpServletResponseWrapper {

    private static final Logger logger = Logger.getLogger(KHttpServletResponseWrapper.class);
    private static final boolean IS_DEBUG = logger.isDebugEnabled();
    private HttpServletResponse response = null;
    private HttpServletRequest request = null;

    public KHttpServletResponseWrapper(final HttpServletResponse response) {
        super(response);
        // The wrapped response is also kept in a field so that addCacheIdCookie can check
        // isCommitted on it directly.
        this.response = response;
    }

    public void setRequest(final HttpServletRequest request) {
        this.request = request;
        // Records the cookie decision at this moment as a request attribute. A header value that
        // names no enum constant makes valueOf throw here.
        request.setAttribute("isCookieSupported",
                isCookieSupported(request.getHeader("x-kony-cookie-transport-mode")));
    }

    @Override
    public String encodeURL(final String urlStr) {
        // Reads the token from the "cacheid" request attribute. When it is null the URL is passed
        // to the container unchanged.
        final String cacheId = (String) request.getAttribute("cacheid");
        final String cacheIdEncodedURL = encodeCacheId(urlStr, cacheId);
        if (IS_DEBUG) {
            logger.debug("Cached Encoded URL: " + cacheIdEncodedURL);
        }
        return super.encodeURL(cacheIdEncodedURL);
    }

    @Override
    public String encodeRedirectURL(String urlStr) {
        String cacheId = (String) request.getAttribute("cacheid");
        String cacheIdEncodedURL = encodeCacheId(urlStr, cacheId);
        if (IS_DEBUG) {
            logger.debug("Cached Encoded URL: " + cacheIdEncodedURL);
        }
        return super.encodeRedirectURL(cacheIdEncodedURL);
    }

    /**
     * With cacheId "abc", no configured path, context "/app" and the secure flag on, it builds
     * "cacheid=abc; Path=/app; Secure; HttpOnly".
     */
    public String getcacheIdCookieString(final String cacheId) {
        final StringBuilder cacheIdCookie = new StringBuilder();
        cacheIdCookie.append("cacheid");
        cacheIdCookie.append("=");
        cacheIdCookie.append(cacheId);
        final String contextPath = ConfigUtility.getProperty("cacheid.cookie.path");
        if (contextPath != null && contextPath.trim().length() > 0) {
            cacheIdCookie.append("; Path=").append(contextPath);
        } else {
            cacheIdCookie.append("; Path=").append(request.getContextPath());
        }
        if (MiddlewareValidationListener.isCacheIdCookieSecure()) {
            cacheIdCookie.append("; Secure");
        }
        cacheIdCookie.append("; HttpOnly");// to protect from cross site scripting.
        return cacheIdCookie.toString();
    }

    public void addCacheIdCookie(final HttpServletRequest request) {
        final String cacheId = (String) request.getAttribute("cacheid");
        // The header is added only before the response is committed, when a token exists and the
        // transport mode allows cookies.
        if (!response.isCommitted() && cacheId != null && isCookieSupported(request.getHeader("x-kony-cookie-transport-mode"))) {
            response.addHeader("Set-Cookie", getcacheIdCookieString(cacheId));
        }
    }

    /**
     * With an existing parameter, the text after "cacheid=" up to the next "&" is replaced, so
     * "/a?x=1&cacheid=old&y=2" with "new" becomes "/a?x=1&cacheid=new&y=2". Otherwise
     * "&cacheid=new" or "?cacheid=new" is appended.
     */
    public String encodeCacheId(final String urlStr, final String cacheId) {
        StringBuilder url = new StringBuilder(urlStr);
        if ((cacheId != null) && isEncodeable()) {
            if (url.indexOf("?") > 0) {
                if (url.indexOf("cacheid") != -1) {
                    int cacheIdParamIndex = url.indexOf("cacheid");
                    int fromIndex = cacheIdParamIndex + "cacheid".length() + 1;
                    int endIndex = (url.indexOf("&", fromIndex) > 0) ? url.indexOf("&", fromIndex) : url.length();
                    url.replace(fromIndex, endIndex, cacheId);
                } else {
                    url.append("&").append("cacheid").append("=").append(cacheId);
                }
            } else {
                url.append("?").append("cacheid").append("=").append(cacheId);
            }
        }
        return url.toString();
    }

    private boolean isCookieSupported(String cookieTransportMode) {
        MiddlewareValidationListener.CACHEID_TRANSPORT_MODE transportMode=null;
        // A blank header falls back to the configured default mode.
        if(StringUtils.isNotBlank(cookieTransportMode))
            transportMode = MiddlewareValidationListener.CACHEID_TRANSPORT_MODE.valueOf(cookieTransportMode);
        if(transportMode == null)
            transportMode = MiddlewareValidationListener.getCacheIdTransportMode();
        switch (transportMode) {
            case PARAM_ONLY:
                return false;
            case COOKIE_ONLY:
                return true;
            // Returns false only when the request carries a "cacheid" parameter. Every other case,
            // including cookies without a "cacheid" one, falls through to the final true.
            case EITHER:
                if ((request.getParameter("cacheid")) != null) {
                    return false;
                } else {
                    final Cookie[] cookies = request.getCookies();
                    if (cookies == null) {
                        return true;
                    } else {
                        for (final Cookie cookie : cookies) {
                            if (cookie.getName().equalsIgnoreCase("cacheid")) {
                                return true;
                            }
                        }
                    }

                }
            default:
        }
        return true;
    }

    private boolean isEncodeable() {
        boolean isEncodeable = true;
        final String cookieTransportMode = request.getHeader("x-kony-cookie-transport-mode");
        final MiddlewareValidationListener.CACHEID_TRANSPORT_MODE transportMode = StringUtils.isNotBlank(cookieTransportMode)
                ? MiddlewareValidationListener.CACHEID_TRANSPORT_MODE.valueOf(cookieTransportMode)
                : MiddlewareValidationListener.getCacheIdTransportMode();
        switch (transportMode) {
            case PARAM_ONLY:
                isEncodeable = true;
                break;
            case COOKIE_ONLY:
                isEncodeable = false;
                break;
            // Encodes into the URL only when the request has no cookies at all; any cookie, not
            // just "cacheid", switches it off.
            case EITHER:
                final Cookie[] cookies = request.getCookies();
                if ((cookies == null) || (cookies.length == 0)) {
                    isEncodeable = true;
                } else {
                    isEncodeable = false;
                }
                break;
            default:
                break;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("CacheId will be transfered as parameter: " + isEncodeable);
        }
        return isEncodeable;
    }
}
