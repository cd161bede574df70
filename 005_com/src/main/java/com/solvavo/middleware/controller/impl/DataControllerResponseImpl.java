/*
 * Holds the outcome of a backend call: a trimmed response body, a status code, a charset, a
 * redirect location, and two separate cookie lists and header maps (plain and device). Any other
 * attributes are stored as entries of the HashMap this class extends, so attributes and map
 * entries are the same data. Header maps are created on first read, but cookie lists are not, so
 * getCookies and getDeviceCookies return null until they are set.
 */
package com.solvavo.middleware.controller.impl;

import com.solvavo.middleware.controller.DataControllerResponse;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.cookie.Cookie;

public class DataControllerResponseImpl extends HashMap<String,Object> implements DataControllerResponse
{
	
	private String response = null;
	private String charsetEncoding = null;
	/**
	 * Stays 0 until setStatusCode is called, so 0 means no status has been recorded yet.
	 */
	private int statusCode = 0;
	private List<Cookie> cookies = null;
	private List<Cookie> deviceCookies = null;
	private Map<String,String> headers = null;
	private Map<String,String> deviceHeaders = null;
	private String location = null;

	@Override
	public Object getAttribute(String key) {
		return this.get(key);
	}
	
	@Override
	public Iterator<String> getAttributeNames() {
		return this.keySet().iterator();
	}
	
	@Override
	public void setAttribute(String key,Object value) {
		this.put(key, value);
	}
	
	@Override
	public String getCharsetEncoding() {
		return charsetEncoding;
	}

	@Override
	public String getResponse() {
		return response;
	}

	@Override
	public int getStatusCode() {
		return statusCode;
	}

	@Override
	public void setCharsetEncoding(String encoding) {
		this.charsetEncoding = encoding;
	}

	@Override
	public void setResponse(String response) {
		// A null argument is ignored and the previous body is kept; otherwise leading and trailing
		// whitespace is trimmed, so "  {\"a\":1}\n" is stored as "{\"a\":1}".
		if(response != null){
			this.response = response.trim();
		}
	}

	@Override
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
	
	@Override
	public void setCookies(List<Cookie> cookies) {
		this.cookies = cookies;
	}

	@Override
	public List<Cookie> getCookies() {
		return cookies;
	}
	
	@Override
	public void setLocation(String location) {
		this.location = location;
	}
	
	@Override
	public String getLocation() {
		return location;
	}
	
	@Override
	public void setHeaders(Map<String,String> header) {
		this.headers = header;
	}
	
	@Override
	public Map<String,String> getHeaders() {
		// The map is created lazily and then kept, so callers can put headers into the returned
		// map without calling setHeaders first.
		if(headers == null){
			headers = new HashMap<String,String>();
		}
		return headers;
	}
	
	@Override
	public List<Cookie> getDeviceCookies() {
		return deviceCookies;
	}

	@Override
	public void setDeviceCookies(List<Cookie> deviceCookies) {
		this.deviceCookies = deviceCookies;
	}

	@Override
	public Map<String, String> getDeviceHeaders() {
		// The map is created lazily in the same way as getHeaders, so entries put into the
		// returned map are kept on this response.
		if(deviceHeaders == null){
			deviceHeaders = new HashMap<String,String>();
		}
		return deviceHeaders;
	}

	@Override
	public void setDeviceHeaders(Map<String,String> headers) {
		this.deviceHeaders = headers;
		
	}
	
	@Override
	public DataControllerResponse clone(){
		// HashMap.clone makes a shallow copy with its own entry table, so putting a new attribute
		// into the copy does not change the original. The cookie lists, header maps and attribute
		// values are still the same objects, so changing their contents shows in both responses.
		DataControllerResponseImpl newDataControllerResponse = (DataControllerResponseImpl)super.clone();
		newDataControllerResponse.setCookies(this.cookies);
		newDataControllerResponse.setHeaders(this.headers);
		Iterator<String> attributesKeys = this.getAttributeNames();
		while(attributesKeys.hasNext()){
			String currentKey = attributesKeys.next();
			newDataControllerResponse.setAttribute(currentKey, this.getAttribute(currentKey));
		}
		return newDataControllerResponse;
	}

}
