/*
 * Lists the HTTP methods, parses a method name and builds the matching Apache HttpClient request
 * for a URL.
 */
package com.solvavo.middleware.common;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpTrace;

public enum HttpMethods {
	GET, POST, PUT, DELETE, PATCH, OPTIONS, TRACE, CONNECT, HEAD;
	
	/**
	 * Matches case-insensitively over all constants, so "get" gives GET; a name that matches none,
	 * or null, gives null rather than an exception.
	 */
	public static HttpMethods getHttpMethod(String httpmethod) {
		for(HttpMethods method:HttpMethods.values()) {
			if(method.name().equalsIgnoreCase(httpmethod)) {
				return method;
			}
		}
		return null;
	}
	
	/**
	 * Case-insensitive, and false for null.
	 */
	public boolean nameEquals(String opertionType) {
		return name().equalsIgnoreCase(opertionType);
	}

	/**
	 * True for the methods whose request carries a body (an HttpEntityEnclosingRequestBase).
	 */
	public boolean isEntitySupported() {
		return this == POST || this == PUT || this == PATCH;
	}

	/**
	 * A new request of this method for the url; CONNECT has no client request type.
	 */
	public HttpRequestBase getHttpRequest(String url) {
		switch (this) {
		case GET: return new HttpGet(url);
		case POST: return new HttpPost(url);
		case PUT: return new HttpPut(url);
		case DELETE: return new HttpDelete(url);
		case PATCH: return new HttpPatch(url);
		case OPTIONS: return new HttpOptions(url);
		case TRACE: return new HttpTrace(url);
		case HEAD: return new HttpHead(url);
		// Reached only for CONNECT, the one constant with no case above.
		default: throw new UnsupportedOperationException("No HTTP request for method " + name());
		}
	}
}
