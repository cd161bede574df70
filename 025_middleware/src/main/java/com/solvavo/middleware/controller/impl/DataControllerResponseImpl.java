/*
 * Holds one controller response. Attributes are the entries of the map itself, while fields keep
 * the response text, encoding, status code, two cookie lists, two header maps and a location.
 * getResponse returns the text set through setResponse and otherwise renders the "results"
 * attribute through ResultToJSON, handing this object to the converter. Both header getters create
 * an empty map on first read, so they never return null.
 */
package com.solvavo.middleware.controller.impl;

import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.dataobject.ResultToJSON;
import com.solvavo.middleware.utilities.Enumerations;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.cookie.Cookie;

public class DataControllerResponseImpl extends HashMap<String, Object> implements DataControllerResponse {

    private static final long serialVersionUID = 1L;

    private String responseData;
    private String charsetEncoding;
    /**
     * Stays 0 until setStatusCode is called, so readers get 0, not an HTTP status, for an unset
     * code.
     */
    private int statusCode = 0;
    private List<Cookie> cookies;
    private List<Cookie> deviceCookies;
    private Map<String, String> headers;
    private Map<String, String> deviceHeaders;
    private String location;

    /**
     * Unchecked cast to whatever type the caller expects; a mismatch surfaces as
     * ClassCastException where the value is used, not here.
     */
    @Override
    public <T> T getAttribute(String name) {
        return (T) get(name);
    }

    public Iterator<String> getAttributeNames() {
        return this.keySet().iterator();
    }
    
    public <T> void setAttribute(String name, T obj) {
        this.put(name, obj);
    }

    public String getCharsetEncoding() {
        return charsetEncoding;
    }

    public String getResponse() {
        // Text given to setResponse wins. With none, the "results" attribute is converted again on
        // each call, and the result is null when that attribute is absent.
        return responseData != null ? responseData : getResultString();
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setCharsetEncoding(String centcoding) {
        this.charsetEncoding = centcoding;
    }

    public void setResponse(String resp) {
        // A null argument leaves any earlier text in place instead of clearing it; other text is
        // stored trimmed.
        if (resp != null) {
            this.responseData = resp.trim();;
        }
    }

    public void setStatusCode(int scode) {
        this.statusCode = scode;
    }

    public void setCookies(List<Cookie> cookies) {
        this.cookies = cookies;
    }

    public List<Cookie> getCookies() {
        return cookies;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getLocation() {
        return this.location;
    }

    public void setHeaders(Map<String, String> header) {
        this.headers = header;
    }

    public Map<String, String> getHeaders() {
        if (headers == null) {
            headers = new HashMap<>();
        }
        return headers;
    }

    public List<Cookie> getDeviceCookies() {
        return deviceCookies;
    }

    public void setDeviceCookies(List<Cookie> deviceCookies) {
        this.deviceCookies = deviceCookies;
    }

    public Map<String, String> getDeviceHeaders() {
        if (this.deviceHeaders == null) {
            this.deviceHeaders = new HashMap<>();
        }
        return deviceHeaders;
    }

    public void setDeviceHeaders(Map<String, String> deviceHeaders) {
        this.deviceHeaders = deviceHeaders;
    }

    @Override
    public DataControllerResponse clone() {
        // super.clone copies the attribute entries and the fields shallowly. The copy is then
        // given this response's own cookie list and header map objects, so changes made through
        // one response show in the other.
        DataControllerResponseImpl dataControllerResponseImpl = (DataControllerResponseImpl) super.clone();
        dataControllerResponseImpl.setCookies(this.cookies);
        dataControllerResponseImpl.setHeaders(this.headers);
        // Hands Enumerations.forEach the attribute names, this object's getter and the copy's
        // setter, to write the attributes onto the copy.
        Enumerations.forEach(this.getAttributeNames(), this::getAttribute, dataControllerResponseImpl::setAttribute);
        return dataControllerResponseImpl;
    }

    private String getResultString() {
        String resultString = null;
        // The attribute must hold a Result, since it is cast before conversion.
        if(this.getAttribute("results") != null){
            resultString = ResultToJSON.convert(
                    (Result) this.getAttribute("results"), this);
        }
        return resultString;
    }

}
