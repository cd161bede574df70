/*
 * Creates DataControllerRequest objects from either a live HTTP servlet request or plain maps. The
 * servlet overload logs whether the request is the expected wrapper type, but builds the
 * HTTP-backed implementation in both cases. The map overloads build the map-backed implementation,
 * optionally with headers, a remote address and cookies.
 */
package com.solvavo.middleware.controller;

import com.solvavo.middleware.common.KHttpServletRequestWrapper;
import com.solvavo.middleware.controller.impl.DataControllerRequestHttpImpl;
import com.solvavo.middleware.controller.impl.DataControllerRequestImpl;

import java.util.HashMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class DataControllerRequestFactory {

    private static final Logger log = Logger.getLogger(DataControllerRequestFactory.class);

    public static DataControllerRequest newInstance(HttpServletRequest req, HashMap<String, String> fMap) {
        if(req instanceof KHttpServletRequestWrapper){
            log.info("Request is an instance of KHttpServletRequestWrapper");
        }else{
            // This is logged only; the unwrapped request is still used below.
            log.error("Request is not an instance of KHttpServletRequestWrapper");
        }
        return new DataControllerRequestHttpImpl(req, fMap);
    }

    public static DataControllerRequest newInstance(HashMap<String, Object> params) {
        return new DataControllerRequestImpl(params);
    }
    
    /**
     * Takes servlet cookies, whereas the request interface returns its cookies as HTTP-client
     * cookie objects in a map.
     */
    public static DataControllerRequest newInstance(HashMap<String, Object> params, HashMap<String, Object> headersMap, String remoteAddress, Cookie[] cookies) {
        return new DataControllerRequestImpl(params, headersMap, remoteAddress, cookies);
    }
}
