package com.solvavo.middleware.controller;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.common.KHttpServletRequestWrapper;
import com.solvavo.middleware.controller.impl.DataControllerRequestHttpImpl;
import com.solvavo.middleware.controller.impl.DataControllerRequestImpl;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.cookie.Cookie;

/**
 * This factory is used to create new instances of DataControllerRequests
 */
public final class DataControllerRequestFactory {

    private static final Logger LOGGER = Logger.getLogger(DataControllerRequestFactory.class);

    /**
     * Not instantiable; use the static factory methods
     */
    private DataControllerRequestFactory() {

    }

    /**
     * Method to get new instance
     * @param request
     * @param additionalRequestParams
     */
    public static DataControllerRequest newInstance(HttpServletRequest request,
            Map<String, String> additionalRequestParams) {
        // Both branches log and carry on; a request that is not a KHttpServletRequestWrapper is
        // still wrapped, only an error is logged.
        if (request instanceof KHttpServletRequestWrapper) {
            LOGGER.I().infoLog(Logger.T, "Request is an instance of KHttpServletRequestWrapper");
        }else {
            LOGGER.E().errorLog(Logger.T, "Request is not an instance of KHttpServletRequestWrapper");
        }
        // The additional parameters are handed to the HTTP-backed implementation as they are.
        return new DataControllerRequestHttpImpl(request, additionalRequestParams);
    }

    /**
     * Method to get new instance
     * @param map
     */
    public static DataControllerRequest newInstance(Map<String, Object> map) {
        // Builds a request from a plain parameter map with no HTTP request, headers or cookies.
        return new DataControllerRequestImpl(map);
    }

    /**
     * Method to get new instance
     * @param map
     * @param headerMap
     * @param remoteAddress
     * @param cookies
     */
    public static DataControllerRequest newInstance(Map<String, Object> map,
            Map<String, Object> headerMap, String remoteAddress,
            Map<String, Cookie> cookies) {
        // The three nulls are passed for constructor arguments this overload does not take.
        return new DataControllerRequestImpl(map, headerMap, remoteAddress, null, cookies, null, null);
    }

    /**
     * Method to get new instance
     * @param map
     * @param headerMap
     * @param remoteAddress
     * @param cookies
     * @param httpServletRequest
     */
    public static DataControllerRequest newInstance(Map<String, Object> map,
            Map<String, Object> headerMap, String remoteAddress,
            Map<String, Cookie> cookies, HttpServletRequest httpServletRequest) {
        // Same as the overload above, but also keeps the servlet request so callers can reach it
        // through the created request.
        return new DataControllerRequestImpl(map, headerMap, remoteAddress, null, cookies, null, null, httpServletRequest);
    }
}
