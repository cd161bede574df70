/*
 * Holds the outcome of one data-controller call: an attribute map inherited from HashMap, plus
 * body, charset, status code, redirect location, and separate cookies and headers for the device.
 * Callers fill it through setters and read it through getters; header maps are created on first
 * read, cookie lists stay null until set. clone returns a copy that shares cookie lists, header
 * maps and attribute values with the original.
 */
package com.solvavo.middleware.controller.impl;

import com.solvavo.middleware.controller.DataControllerResponse;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.cookie.Cookie;

public class DataControllerResponseImpl extends HashMap<String, Object> implements DataControllerResponse {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Stays null until setResponse receives a non-null value.
	 */
	private String responseData = null;
	private String charsetEncoding = null;
	/**
	 * Zero until setStatusCode is called.
	 */
	private int statusCode = 0;
	private List<Cookie> cookies = null;
	private List<Cookie> deviceCookies = null;
	private Map<String, String> headers = null;
	private Map<String, String> deviceHeaders = null;
	private String location = null;

	@Override
	public Object getAttribute(String name) {
		return get(name);
	}

	
	@Override
	public Iterator<String> getAttributeNames() {
		// Iterates the live key set, so removing through this iterator removes the attribute.
		return keySet().iterator();
	}

	@Override
	public void setAttribute(String name, Object value) {
		put(name, value);
	}


	@Override
	public String getCharsetEncoding() {
		return this.charsetEncoding;
	}

	
	@Override
	public String getResponse() {
		return this.responseData;
	}
	
	
	@Override
	public int getStatusCode() {
		return this.statusCode;
	}

	@Override
	public void setCharsetEncoding(String encoding) {
		this.charsetEncoding = encoding;
	}

	
	@Override
	public void setResponse(String response) {
		// A null argument keeps any earlier body; otherwise outer whitespace is dropped, so "
		// ok\n" is stored as "ok".
		if(response != null){
			this.responseData = response.trim();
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
		return this.cookies;
	}

	@Override
	public void setLocation(String location) {
		this.location = location;
	}

	@Override
	public String getLocation() {
		return this.location;
	}

	@Override
	public void setHeaders(Map<String, String> header) {
		this.headers = header;
	}

	@Override
	public Map<String, String> getHeaders() {
		// Created on first read so callers can add headers without a null check, and kept in the
		// field for later reads.
		if(this.headers == null) {
			this.headers = new HashMap<>();
		}
		return this.headers;
	}


	@Override
	public List<Cookie> getDeviceCookies() {
		return this.deviceCookies;
	}
	
	@Override
	public void setDeviceCookies(List<Cookie> deviceCookies) {
		this.deviceCookies = deviceCookies;
	}

	@Override
	public Map<String, String> getDeviceHeaders() {
		if(this.deviceHeaders == null) {
			this.deviceHeaders = new HashMap<>();
		}
		return this.deviceHeaders;
	}

	@Override
	public void setDeviceHeaders(Map<String, String> deviceHeaders) {
		this.deviceHeaders = deviceHeaders;
	}

	@Override
	public DataControllerResponse clone() {
		// Object.clone copies every field, so the copy already refers to the same cookie lists,
		// header maps and entries; the calls below store those same references and values again.
		DataControllerResponseImpl dataControllerResponseImpl = (DataControllerResponseImpl) super.clone();
		
		dataControllerResponseImpl.setCookies(this.cookies);
		dataControllerResponseImpl.setHeaders(this.headers);

		Iterator<String> attributeKeys = this.getAttributeNames();
		while(attributeKeys.hasNext()){
			String key = attributeKeys.next();
			dataControllerResponseImpl.setAttribute(key, this.getAttribute(key));
		}
		
		return dataControllerResponseImpl;
	}
}
