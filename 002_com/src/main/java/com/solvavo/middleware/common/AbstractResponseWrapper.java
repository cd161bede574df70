/*
 * Response wrapper that writes the cache id cookie. Subclasses decide through isCookieSupported
 * whether a client's transport mode accepts it. setRequest must be called before
 * getCacheIdCookieString uses its context-path fallback, because that branch reads the stored
 * request.
 */
package com.solvavo.middleware.common;

import com.solvavo.middleware.cache.CacheProperties;
import com.solvavo.middleware.core.request.AbstractRequestWrapper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractResponseWrapper extends HttpServletResponseWrapper{

    /**
     * Null until setRequest stores it.
     */
    HttpServletRequest request				= null;

    
    public AbstractResponseWrapper(HttpServletResponse response) {
        super(response);
        
    }

    protected abstract boolean isCookieSupported(String cookieTransportMode);

    protected abstract IntegrationValidationListener.CacheTransportMode getCookieTransport();

    protected abstract boolean isEncodeable();

    /**
     * Also records, as a request attribute, whether this wrapper supports cookies for the
     * transport mode named in the request header.
     */
    public void setRequest(HttpServletRequest request){
    	this.request = request;
    	request.setAttribute("isCookieSupported", isCookieSupported(request.getHeader("x-kony-cookie-transport-mode")));
    }

    public HttpServletRequest getRequest(){
    	return this.request;
    }

    public void addCacheIdCookie(AbstractRequestWrapper request) {
        String cacheId = (String) request.getAttribute("cacheid");
        String serverHeaderCookieMode = request.getHeader("x-kony-cookie-transport-mode");
        // Headers cannot be sent once the response is committed, so nothing is added then, nor
        // when there is no id or the subclass refuses cookies.
        if (!getResponse().isCommitted() && cacheId != null
                && isCookieSupported(serverHeaderCookieMode)) {
            ((HttpServletResponse)getResponse()).addHeader("Set-Cookie", getCacheIdCookieString(cacheId));
        }
    }

    /**
     * With id "abc", a blank configured path, context path "/app" and secure on, this gives
     * "cacheid=abc; Path=/app; Secure; HttpOnly".
     */
    public String getCacheIdCookieString(String cacheId) {
        StringBuilder cacheIdCookie = new StringBuilder();
        cacheIdCookie.append("cacheid");
        cacheIdCookie.append("=");
        cacheIdCookie.append(cacheId);
        String contextPath = (String)CacheProperties.CACHEID_PATH.getFromConfig();
        if (StringUtils.isNotBlank(contextPath)) {
            cacheIdCookie.append("; Path=").append(contextPath);
        } else {
            cacheIdCookie.append("; Path=").append(getRequest().getContextPath());
        }
        // The configured value must be a non-null Boolean; null fails when it is unboxed.
        boolean isSecure = (Boolean)CacheProperties.IS_CACHEID_COOKIE_SECURE.getFromConfig();
        if (isSecure) {
            cacheIdCookie.append("; Secure");
        }
        cacheIdCookie.append("; HttpOnly");
        return cacheIdCookie.toString();
    }

}
