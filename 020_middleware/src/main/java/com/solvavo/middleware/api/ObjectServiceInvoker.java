/*
 * Contract for running a service call and getting its outcome either as a Result object or as JSON
 * text.
 */
package com.solvavo.middleware.api;

import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.MiddlewareException;

public interface ObjectServiceInvoker {
    
    public Result invokeServiceAndGetResult() throws MiddlewareException;
    
    public String invokeServiceAndGetJson() throws MiddlewareException;

}
