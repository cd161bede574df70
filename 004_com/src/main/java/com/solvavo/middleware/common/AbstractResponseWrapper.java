package com.solvavo.middleware.common;

import com.solvavo.middleware.cache.CacheProperties;
import com.solvavo.middleware.core.request.AbstractRequestWrapper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.lang3.StringUtils;

/**
 * This abstract class is a wrapper class for the response object.
 * Contains few abstract methods which needs to be implemented by extending
 * classes.
 *
 */
public abstract class AbstractResponseWrapper extends HttpServletResponseWrapper {

    /**
     * @param response
     *            response object to be wrapped
     */
    public AbstractResponseWrapper(HttpServletResponse response) {
        super(response);
    }

    /**
     * Abstract method that determines whether the cookie transport mode is supported
     * @param cookieTransportHeader
     * @return true if cookie mode is supported
     */
    protected abstract boolean isCookieSupported(String cookieTransportHeader);

    /**
     * Abstract method that determines the user supplied transport mode
     * @return the transport mode
     */
    protected abstract IntegrationValidationListener.CacheTransportMode getCookieTransport();

    /**
     * Abstract method to determine if request is supported for cookie transport
     * @return true if the request is supported
     */
    protected abstract boolean isEncodeable();

    private HttpServletRequest request;

    /**
     * @param request HttpServletRequest
     */
    public void setRequest(HttpServletRequest request) {
        this.request = request;
        request.setAttribute("isCookieSupported",
                isCookieSupported(request.getHeader("x-kony-cookie-transport-mode")));
    }

    /**
     * @return HttpServletRequest
     */
    public HttpServletRequest getRequest() {
        return request;
    }

    /**
     * Adds the cacheid cookie or cache key cookie in the response
     * @param requestWrapper AbstractRequestWrapper
     */
    public void addCacheIdCookie(AbstractRequestWrapper requestWrapper) {
        addCacheIdCookie(requestWrapper, "cacheid",
                (String) requestWrapper.getAttribute("cacheid"));
    }

    /**
     * Adds the cacheid cookie or cache key cookie in the response
     * @param requestWrapper AbstractRequestWrapper
     * @param cacheKeyName String
     * @param cacheId String
     */
    public void addCacheIdCookie(AbstractRequestWrapper requestWrapper, String cacheKeyName, String cacheId) {
        if (!getResponse().isCommitted() && StringUtils.isNotBlank(cacheId) &&
            isCookieSupported(requestWrapper.getHeader("x-kony-cookie-transport-mode"))) {
            ((HttpServletResponse) getResponse()).addHeader("Set-Cookie",
                getCacheIdCookieString(cacheKeyName, cacheId, requestWrapper.getScheme()));
        }
    }

    /**
     * @param cacheId String
     * @param scheme String
     * @return cacheid cookie string
     */
    public String getCacheIdCookieString(String cacheId, String scheme) {
        return getCookieString("cacheid", cacheId, scheme);
    }

    /**
     * @param cacheKeyName String
     * @param cacheId String
     * @param scheme String
     * @return cacheid cookie string
     */
    public String getCacheIdCookieString(String cacheKeyName, String cacheId, String scheme) {
        return getCookieString(cacheKeyName, cacheId, scheme);
    }

    private String getCookieString(String cacheKeyName, String cacheId, String scheme) {
        StringBuilder cacheIdCookie = new StringBuilder();
        cacheIdCookie.append(cacheKeyName);
        cacheIdCookie.append("=").append(cacheId);
        String contextPath = CacheProperties.CACHEID_PATH.getFromConfig();
        if (StringUtils.isNotBlank(contextPath)) {
            cacheIdCookie.append("; ").append("Path=").append(contextPath);
        } else {
            cacheIdCookie.append("; ").append("Path=").append(getRequest().getContextPath());
        }
        boolean isSecure = (boolean) CacheProperties.IS_CACHEID_COOKIE_SECURE.getFromConfig()
                || ("https".equalsIgnoreCase(scheme));
        if (isSecure) {
            cacheIdCookie.append("; ").append("Secure");
        }
        cacheIdCookie.append("; ").append("HttpOnly");
        cacheIdCookie.append("; ").append("SameSite=Lax");
        return cacheIdCookie.toString();
    }

}
