package com.solvavo.middleware.api;

import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.MiddlewareException;

import java.io.InputStream;
import java.util.function.Function;

import org.apache.http.entity.BufferedHttpEntity;

/**
 * Four ways to invoke a service, differing only in the form the response comes back in.
 */
public interface ServiceRequest {
    /**
     * Invokes a service and returns its response as json.
     * 
     * @return the service response as json
     * @throws MiddlewareException
     *             if any error occurred during service call
     */
    public String invokeServiceAndGetJson() throws MiddlewareException;
    
    /**
     * Invokes a pass-thru service and returns Buffered HttpEntity as the
     * Response.
     * 
     * @return the Buffered HttpEntity as service response
     * @throws MiddlewareException
     *             if any error occurred during service call
     */
    public BufferedHttpEntity invokePassThroughServiceAndGetEntity() throws MiddlewareException;
    
    /**
     * Invokes a passthrough service and maps the response stream with the
     * given function.
     * 
     * @param <R>
     *            the response type
     * @param responseDataStreamTransformer
     *            the function to map inputstream to final response object of
     *            type R
     * @return the response of type R
     * @throws MiddlewareException
     *             if any error occurred during service call
     */
    public <R> R invokePassThroughServiceAndGetEntity(Function<InputStream, R> responseDataStreamTransformer)
            throws MiddlewareException;
    
    /**
     * Invokes a service and returns its response as a result object.
     * 
     * @return the result object 
     * @throws MiddlewareException
     *             if any error occurred during service call
     */
    public Result invokeServiceAndGetResult() throws MiddlewareException;
    
}
