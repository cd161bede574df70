package com.solvavo.middleware.utilities;

import com.solvavo.middleware.api.RequestAttributesHolder;
import com.solvavo.middleware.controller.DataControllerRequest;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility methods related to HTTP Servlet Request
 * 
 */
public final class RequestUtils {

    private static final Logger LOGGER = LogManager.getLogger(RequestUtils.class);

    /** 
     * Fetches request id from attribute if exists. Otherwise check the header X-Kony-RequestId. In case it is not available, generates
     * a new request id. Sets it into attribute requestID. 
     * 
     * @param request
     * @return request id
     */
    public static String getRequestId(HttpServletRequest request) {
        String requestId = (String) request.getAttribute("requestID");
        LOGGER.debug("Request id using attribute requestID from HTTP servlet request: {}", requestId);
        // An attribute already set is returned as is; the header or a new UUID is used only when
        // it is blank, and the chosen id is stored so later calls return the same one.
        if (StringUtils.isBlank(requestId)) {
            requestId = request.getHeader("X-Kony-RequestId");
            LOGGER.debug("Request id using X-Kony-RequestId header: {}", requestId);
            if (StringUtils.isBlank(requestId)) {
                requestId = UUID.randomUUID().toString();
                LOGGER.debug("Randomly generated request id: {}", requestId);
            }
            request.setAttribute("requestID", requestId);
        }
        return requestId;
    }
    
    /**
     * Get the RequestAttributesHolder attribute from the given request and uses its get method with the given key parameter 
     * to return the attribute object.
     * 
     * @param <T> the type of the attribute to be returned
     * @param request the HttpServletRequest object from which the attribute holder is  obtained
     * @param key the key using which the corresponding attribute will be obtained
     * @return the object value corresponding to the key
     */
    public static <T> T getAttribute(HttpServletRequest request, String key) {
        // A null request gives null here, while setAttribute and getAttributeHolder need a
        // non-null request.
        if(request == null) {
            return null;
        }
        
        RequestAttributesHolder attributesHolder = (RequestAttributesHolder) request.getAttribute("requestAttributesHolder");
        // Unchecked cast; a stored value of another type fails where the caller uses it, not here.
        return attributesHolder == null ? null : (T) attributesHolder.get(key);
    }
    
    /**
     * Get the RequestAttributesHolder attribute from the DataControllerRequest and uses its get method with the given key parameter 
     * to return the attribute object.
     * 
     * @param <T> the type of the attribute to be returned
     * @param request the DataControllerRequest object from which the attribute holder is  obtained
     * @param key the key using which the corresponding attribute will be obtained
     * @return the object value corresponding to the key
     */
    public static <T> T getAttribute(DataControllerRequest request, String key) {
        if(request == null) {
            return null;
        }
        
        RequestAttributesHolder attributesHolder = (RequestAttributesHolder) request.getAttribute("requestAttributesHolder");
        return attributesHolder == null ? null : (T) attributesHolder.get(key);
    }
    /**
     * Fetches the RequestAttributesHolder attribute from the given request and then uses its put method with the given key parameter 
     * and the given value parameter. Creates the RequestAttributesHolder attribute if not preexisting.
     * 
     * @param <T> the type of the attribute to be added
     * @param request the DataControllerRequest object which holds the attribute to be created/modified.
     * @param key the key that represents the attribute to be added
     * @param value the corresponding value of the attribute
     */
    public static <T> void setAttribute(DataControllerRequest request, String key, T value) {
        RequestAttributesHolder attributesHolder = getAttributeHolder(request);
        attributesHolder.put(key, value);
    }
    
    /**
     * Fetches the RequestAttributesHolder attribute from the given request and then uses its put method with the given key parameter 
     * and the given value parameter. Creates the RequestAttributesHolder attribute if not preexisting.
     * 
     * @param <T> the type of the attribute to be added
     * @param request the HttpServletRequest object which holds the attribute to be created/modified.
     * @param key the key that represents the attribute to be added
     * @param value the corresponding value of the attribute
     */
    public static <T> void setAttribute(HttpServletRequest request, String key, T value) {
        RequestAttributesHolder attributesHolder = getAttributeHolder(request);
        attributesHolder.put(key, value);
    }
    
    /**
     * Get the RequestAttributesHolder attribute from the given request and returns the object. 
     * Creates the attribute if not preexisting.
     * 
     * @param request the HttpServletRequest object in which the RequestAttributesHolder attribute to be found is located.
     * @return a RequestAttributesHolder for the given request.
     */
    public static RequestAttributesHolder getAttributeHolder(HttpServletRequest request) {
        // Creates and stores the holder on first use, so later get and set calls on the same
        // request see the same holder.
        RequestAttributesHolder attributesHolder = (RequestAttributesHolder) request.getAttribute("requestAttributesHolder");
        if(attributesHolder == null) {
            attributesHolder = new RequestAttributesHolder();
            request.setAttribute("requestAttributesHolder", attributesHolder);
        }
        return attributesHolder;
    }

    /**
     * Get the RequestAttributesHolder attribute from the given request and returns the object. 
     * Creates the attribute if not preexisting.
     * 
     * @param request the DataControllerRequest object in which the RequestAttributesHolder attribute to be found is located.
     * @return a RequestAttributesHolder for the given request.
     */
    public static RequestAttributesHolder getAttributeHolder(DataControllerRequest request) {
        RequestAttributesHolder attributesHolder = (RequestAttributesHolder) request.getAttribute("requestAttributesHolder");
        if(attributesHolder == null) {
            attributesHolder = new RequestAttributesHolder();
            request.setAttribute("requestAttributesHolder", attributesHolder);
        }
        return attributesHolder;
    }

    /**
     * Empty private constructor for Utility class
     */
    private RequestUtils() {
        
    }

}
