/*
 * Holds the uriparam array and request format type of a parsed request. The setters are
 * package-private, so only classes in this package fill it, and both fields stay null until then.
 */
package com.solvavo.middleware.request.parser;

import com.solvavo.middleware.request.builder.RequestFormatType;

public class UriContext {
    private String[] uriparam;
    private RequestFormatType requestFormatType;

    public UriContext() {

    }

    public String[] getUriparam() {
	return uriparam;
    }

    void setUriparam(String[] uriparam) {
	this.uriparam = uriparam;
    }

    public RequestFormatType getRequestFormatType() {
	return requestFormatType;
    }

    void setRequestFormatType(RequestFormatType requestFormatType) {
	this.requestFormatType = requestFormatType;
    }
}
