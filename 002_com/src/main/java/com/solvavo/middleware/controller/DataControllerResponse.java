/*
 * Declares a mutable response holder that carries a body string with its charset, a status code, a
 * location, cookie lists, header maps and arbitrary named attributes.
 */
package com.solvavo.middleware.controller;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.cookie.Cookie;

public interface DataControllerResponse{
    Object getAttribute(String s);

    Iterator<String> getAttributeNames();

    void setAttribute(String s, Object o);

    void setResponse(String s);

    String getResponse();

    String getCharsetEncoding();

    void setCharsetEncoding(String s);

    void setStatusCode(int i);

    int getStatusCode();

    /**
     * These are Apache HttpClient cookies, and they are kept in a list separate from the device
     * cookies declared below.
     */
    void setCookies(List<Cookie> list);

    List<Cookie> getCookies();

    void setLocation(String s);

    String getLocation();

    void setHeaders(Map<String, String> map);
    
    Map<String, String> getHeaders();

    void setDeviceCookies(List<Cookie> deviceCookies);

    List<Cookie> getDeviceCookies();

    void setDeviceHeaders(Map<String, String> deviceHeaders);

    Map<String, String> getDeviceHeaders();
}
