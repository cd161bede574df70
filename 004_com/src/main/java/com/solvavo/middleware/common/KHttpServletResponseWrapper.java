package com.solvavo.middleware.common;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.cache.CacheProperties;

import java.util.Arrays;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * This class encapsulates the response and encode cacheid.
 * <p>
 * Whether the cache id is appended to encoded urls depends on the cache id transport mode (the request's
 * x-kony-cookie-transport-mode header, else the configured one):
 * <ul>
 * <li>PARAM_ONLY: the cache id is appended to the link.</li>
 * <li>COOKIE_ONLY: the cache id is not appended to the link.</li>
 * <li>EITHER: the cache id is appended only if the original request carried no cookies.</li>
 * </ul>
 * </p>
 */

public class KHttpServletResponseWrapper extends AbstractResponseWrapper {

    private static final Logger LOGGER = Logger.getLogger(KHttpServletResponseWrapper.class);

    public KHttpServletResponseWrapper(HttpServletResponse response) {
        super(response);
    }

    /**
     * Returns the specified {@code response} if already wrapped, otherwise wraps it.
     *
     * @param response
     * @return {@code KHttpServletResponseWrapper}
     */
    public static KHttpServletResponseWrapper getKHttpServletResponseWrapper(HttpServletResponse response) {
        return (response instanceof KHttpServletResponseWrapper) ? (KHttpServletResponseWrapper) response
                : new KHttpServletResponseWrapper(response);
    }


    @Override
    public String encodeURL(String urlStr) {
        String cacheId = (String) getRequest().getAttribute("cacheid");
        String cacheIdEncodedURL = encodeCacheId(urlStr, cacheId);
        LOGGER.D().debugLog(Logger.T, "Cached encoded URL: {}", cacheIdEncodedURL);
        return super.encodeURL(cacheIdEncodedURL);
    }

    @Override
    public String encodeRedirectURL(String urlStr) {
        String cacheId = (String) getRequest().getAttribute("cacheid");
        String cacheIdEncodedURL = encodeCacheId(urlStr, cacheId);
        LOGGER.D().debugLog(Logger.T, "Cached encoded URL: {}", cacheIdEncodedURL);
        return super.encodeRedirectURL(cacheIdEncodedURL);
    }

    @Override
    protected boolean isCookieSupported(String cookieTransportMode) {

        switch (getCookieTransport(cookieTransportMode)) {
            case PARAM_ONLY:
                return false;
            case COOKIE_ONLY:
                return true;
            case EITHER:
                if (getRequest().getParameter("cacheid") != null) {
                    return false;
                }
                Cookie[] cookies = getRequest().getCookies();
                if (cookies != null) {
                    for (Cookie cookie : cookies) {
                        if ("cacheid".equalsIgnoreCase(cookie.getName())) {
                            return true;
                        }
                    }
                } else {
                    return true;
                }
            default:
                return true;
        }
    }

    /** The transport mode the request's header names, else the configured one. */
    private IntegrationValidationListener.CacheTransportMode getCookieTransport(String cookieTransportMode) {
        return StringUtils.isNotBlank(cookieTransportMode)
                ? IntegrationValidationListener.CacheTransportMode.valueOf(cookieTransportMode) : getCookieTransport();
    }

    @Override
    protected IntegrationValidationListener.CacheTransportMode getCookieTransport() {

        String cookieModeStr = CacheProperties.CACHEID_TRANSPORT.getFromConfig();

        if (StringUtils.isNotBlank(cookieModeStr)) {
            try {
                return IntegrationValidationListener.CacheTransportMode.valueOf(cookieModeStr);
            } catch (Exception e) {
                LOGGER.E().errorLog(Logger.T, "Incorrect value specified for the property {} valid values are: {}",
                        CacheProperties.CACHEID_TRANSPORT.getName(),
                        Arrays.toString(IntegrationValidationListener.CacheTransportMode.values()));
            }
        }

        return IntegrationValidationListener.CacheTransportMode.PARAM_ONLY;

    }

    @Override
    protected boolean isEncodeable() {
        boolean isEncodeable = true;

        switch (getCookieTransport(getRequest().getHeader("x-kony-cookie-transport-mode"))) {
            case EITHER:
                Cookie[] cookies = getRequest().getCookies();
                isEncodeable = cookies == null || cookies.length == 0;
                break;
            case PARAM_ONLY:
                isEncodeable = true;
                break;
            case COOKIE_ONLY:
                isEncodeable = false;
                break;
            default:
                break;
        }
        LOGGER.D().debugLog(Logger.T, "Cache id will be transferred as parameter: {}", isEncodeable);
        return isEncodeable;
    }

    /**
     * Appends the cache id to the passed in url string to generate the encoded url of the form
     * &lt;urlStr&gt;?&lt;cacheid&gt;=&lt;cacheId&gt;&lt;extra-paramaters passed in urlStr&gt; If urlStr already has
     * cacheid parameter then this parameter value is replaced by passed in cacheId
     *
     * @param urlStr
     * @param cacheId
     * @return url of the form &lt;urlStr&gt;?&lt;cacheid&gt;=&lt;cacheId&gt;&lt;urlStr extra parameters&gt;
     */
    protected String encodeCacheId(String urlStr, String cacheId) {
        StringBuilder url = new StringBuilder(urlStr);
        if (cacheId != null && isEncodeable()) {
            if (url.indexOf("?") > 0) {
                if (url.indexOf("cacheid") != -1) {
                    int cacheIdParamIndex = url.indexOf("cacheid");
                    int fromIndex = cacheIdParamIndex + "cacheid".length() + 1;
                    int endIndex = (url.indexOf("&", fromIndex) > 0) ? url.indexOf("&", fromIndex) : url.length();

                    url.replace(fromIndex, endIndex, cacheId);
                } else {
                    url.append("&")
                            .append("cacheid")
                            .append("=")
                            .append(cacheId);
                }
            } else {
                url.append("?")
                        .append("cacheid")
                        .append("=")
                        .append(cacheId);
            }
        }
        return url.toString();
    }

}
