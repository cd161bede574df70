/*
 * Reads a client-supplied cache id from the request's cookies, looked up by cookie name, with
 * "cacheid" as the default name; it returns null when the name is blank or no cookie matches.
 */
package com.solvavo.middleware.common;

import com.solvavo.middleware.core.request.AbstractRequestWrapper;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public class CookieServletRequestWrapper extends AbstractRequestWrapper {

    /**
     * @param request HttpServletRequest
     */
    public CookieServletRequestWrapper(HttpServletRequest request) {
        super(request);
    }

    @Override
    public String getCacheIdFromClient() {
        return getCacheIdFromClient("cacheid");
    }

    public String getCacheIdFromClient(String cacheIdName) {
        if (StringUtils.isBlank(cacheIdName)) {
            return null;
        }
        /* validate if the cookie pass in clientCacheid based on cookie transport mechanism */
        Cookie[] cookies = getCookies();
        // The null check covers requests that carry no cookies; with duplicate names, the first
        // matching cookie's value wins.
        for (int i = 0; cookies != null && i < cookies.length; i++) {
            Cookie cookie = cookies[i];
            if (cacheIdName.equals(cookie.getName())) {
                return cookie.getValue();
            }
        }
        return null;
    }

}
