/*
 * Declares a mutable response holder with clone for copying. It carries a body string, charset,
 * status code, location, headers and cookies, plus a separate set of device headers and cookies
 * and free-form attributes.
 */
package com.solvavo.middleware.controller;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.cookie.Cookie;

public interface DataControllerResponse {

    public Object getAttribute(String key);

    public Iterator<String> getAttributeNames();

    public void setAttribute(String key, Object value);

    public void setResponse(String response);

    public String getResponse();
    
    public String getCharsetEncoding();

    public void setCharsetEncoding(String charSet);

    public void setStatusCode(int statusCode);

    public int getStatusCode();

    public void setCookies(List<Cookie> cookies);

    public List<Cookie> getCookies();

    public void setLocation(String location);

    public String getLocation();


    public void setHeaders(Map<String, String> headers);

    public Map<String, String> getHeaders();

    /**
     * Device cookies and headers are held apart from the ordinary cookies and headers set above.
     */
    public void setDeviceCookies(List<Cookie> deviceCookies);

    public List<Cookie> getDeviceCookies();

    public void setDeviceHeaders(Map<String, String> deviceHeaders);

    public Map<String, String> getDeviceHeaders();
    
    public DataControllerResponse clone();
}
