/*
 * Copies every header of a servlet request into a name-to-value map and builds a text form of them
 * for logging. The text starts with "Request Header" and gets name=value& per header, so one
 * header Host=h gives "Request HeaderHost=h&".
 */
package com.solvavo.middleware.cloud;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.NoSuchElementException;

import javax.servlet.http.HttpServletRequest;

public class RequestHeaderMap {
    private HashMap<String, String> requestHeaderMap;
    private String requestHeaderString;
    
    public RequestHeaderMap(HttpServletRequest request) {
    	requestHeaderMap = new HashMap<String, String>();
    	requestHeaderString = "Request Header";
    	String headerName;
    	Enumeration<?> headerNames = request.getHeaderNames();
    	while (headerNames.hasMoreElements()) {
    		try{
	    		headerName = (String)headerNames.nextElement();
	            requestHeaderMap.put(headerName, request.getHeader(headerName));
	            // Repeated header names keep only the first value from getHeader.
	            requestHeaderString += headerName + "=" + request.getHeader(headerName) + "&";
    		}catch(NoSuchElementException e){
    			break;
    		}
        }
    }
    
    public HashMap<String, String> getRequestHeader() {
        return requestHeaderMap;
    }
    
    @Override
    public String toString() {
        return requestHeaderString;
    }
}
