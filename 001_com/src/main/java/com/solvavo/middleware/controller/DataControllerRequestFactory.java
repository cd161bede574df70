/*
 * Creates DataControllerRequest objects from either a servlet request or a plain parameter map.
 * The servlet overload builds an HTTP-backed request. The map overloads build a map-backed request
 * whose constructor takes both cookie kinds, with one left null depending on whether servlet or
 * Apache HTTP client cookies are supplied.
 */
package com.solvavo.middleware.controller;

import com.solvavo.middleware.common.KHttpServletRequestWrapper;
import com.solvavo.middleware.controller.impl.DataControllerRequestHttpImpl;
import com.solvavo.middleware.controller.impl.DataControllerRequestImpl;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Factory class to create data controller request
 * 
 * 
 */
public class DataControllerRequestFactory {
    private static final Logger LOGGER = Logger.getLogger(DataControllerRequestFactory.class);

    public static DataControllerRequest newInstance(HttpServletRequest request, HashMap<String,String> additionalRequestParams){

        // The wrapper check only chooses the log level; the same HTTP-backed request is created
        // either way.
        if(request instanceof KHttpServletRequestWrapper){
            LOGGER.info("Request is an instance of KHttpServletRequestWrapper");
        }
        else{
            LOGGER.error("Request is not an instance of KHttpServletRequestWrapper");
        }
        return new DataControllerRequestHttpImpl(request, additionalRequestParams);
    }
    
    public static DataControllerRequest newInstance(Map<String, Object> map){
        return new DataControllerRequestImpl(map);
    }
    
    /*
     * creates a request from a parameter map with servlet cookies
     */
    public static DataControllerRequest newInstance(Map<String, Object> map, HashMap<String, Object> headerMap, String remoteAddr, Cookie[] cookies)
    {
        // Servlet cookies fill the fourth argument; the client-cookie slot and the last three
        // arguments are null.
        return new DataControllerRequestImpl(map, headerMap, remoteAddr, cookies, null, null, null);
    }
    
    /*
     * creates a request from a parameter map with Apache HTTP client cookies
     */
    public static DataControllerRequest newInstance(Map<String, Object> map, 
    		                                        Map<String, Object> headerMap, 
    		                                        String remoteAddr, 
    		                                        Map<String, org.apache.http.cookie.Cookie> cookies)
    {
        // Apache HTTP client cookies fill the fifth argument, with the servlet-cookie slot and the
        // last three arguments null.
        return new DataControllerRequestImpl(map, headerMap, remoteAddr, null, cookies, null, null);
    }
    
}
