/*
 * Creates DataControllerRequest objects from either a servlet request or plain maps. A servlet
 * request is wrapped in the HTTP-backed implementation whatever its class; the class check only
 * decides what gets logged. Map inputs go to the map-backed implementation. The two four-argument
 * overloads differ only in cookie type: a servlet cookie array and an Apache HttpClient cookie map
 * fill different constructor slots. The unused slot and the last two arguments are passed as null.
 */
package com.solvavo.middleware.controller;

import com.solvavo.middleware.common.KHttpServletRequestWrapper;
import com.solvavo.middleware.controller.impl.DataControllerRequestHttpImpl;
import com.solvavo.middleware.controller.impl.DataControllerRequestImpl;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataControllerRequestFactory {
    
    private static final Logger LOGGER = LogManager.getLogger(DataControllerRequestFactory.class);
    
    public static DataControllerRequest newInstance(HttpServletRequest request, Map<String, String> additionalRequestParams) {
        // The check only picks the log level, but the upload methods of the HTTP implementation
        // return null unless the request has this wrapper type.
        if (request instanceof KHttpServletRequestWrapper) {
            LOGGER.info("Request is an instance of KHttpServletRequestWrapper");
        } else {
            LOGGER.error("Request is not an instance of KHttpServletRequestWrapper");
        }
        // additionalRequestParams may be null; the implementation then starts with no extra
        // parameters.
        return new DataControllerRequestHttpImpl(request, additionalRequestParams);
    }
    
    public static DataControllerRequest newInstance(Map<String, Object> map) {
        return new DataControllerRequestImpl(map);
    }
    
    public static DataControllerRequest newInstance(Map<String, Object> map, HashMap<String, Object> headerMap, String remoteAddress, Cookie[] cookies) {
        return new DataControllerRequestImpl(map, headerMap, remoteAddress, cookies, null, null, null);
    }
    
    public static DataControllerRequest newInstance(Map<String, Object> map, Map<String, Object> headerMap, String remoteAddress,
            Map<String, org.apache.http.cookie.Cookie> cookies) {
        return new DataControllerRequestImpl(map, headerMap, remoteAddress, null, cookies, null, null);
    }
}
