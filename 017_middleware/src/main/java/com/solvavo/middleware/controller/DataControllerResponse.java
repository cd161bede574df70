/*
 * Declares the contract for a response that a controller fills in: typed attributes under string
 * keys, a response body string with its charset, an integer status code, a location, and two
 * separate sets of cookies and headers, the plain ones and the device ones.
 */
package com.solvavo.middleware.controller;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.cookie.Cookie;

public interface DataControllerResponse {

    <T> void setAttribute(String key, T value);

    <T> T getAttribute(String key);

    Iterator<String> getAttributeNames();

    public void setResponse(String inputStream);

    public String getResponse();

    public void setCharsetEncoding(String charset);

    public String getCharsetEncoding();

    public void setStatusCode(int statusCode);

    public int getStatusCode();

    void setCookies(List<Cookie> cookies);

    List<Cookie> getCookies();

    void setLocation(String location);

    String getLocation();

    void setHeaders(Map<String, String> headers);

    Map<String, String> getHeaders();

    void setDeviceCookies(List<Cookie> cookies);

    List<Cookie> getDeviceCookies();

    void setDeviceHeaders(Map<String, String> headers);

    Map<String, String> getDeviceHeaders();

    /**
     * Narrows the return type to DataControllerResponse, so callers need no cast.
     */
    DataControllerResponse clone();
}
