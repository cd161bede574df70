/*
 * Holds one response header name and value, the element type into which ResponseUtils parses a
 * configured JSON array of headers with Gson.
 */
package com.solvavo.middleware.utilities;

/**
 * POJO for response header.
 * 
 *
 */
public class ResponseHeader {

    private String name;

    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String headerValue) {
        this.value = headerValue;
    }

    public String getName() {
        return name;
    }

    public void setName(String headerKey) {
        this.name = headerKey;
    }
}
