package com.solvavo.middleware.common;

import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;

/**
 * This interface should be implemented to use as Data Post processor under orchestration
 * service for any post processing on the response generated after invoking the service.
 * 
 *
 */
public interface DataPostProcessor2 {
    
    /**
     * Post-processing call that also receives the response; the returned object is the
     * post-processed data.
     */
    public Object execute(Result result, DataControllerRequest requestInstance,DataControllerResponse responseInstance) throws Exception ;

}
