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
public interface DataPostProcessor extends DataPostProcessor2{
    
    /**
     * This method will be invoked automatically from framework for post processing of data 
     * @param result
     * @param requestInstance
     * @return the post-processed data
     */
    public Object execute(Result result,DataControllerRequest requestInstance) throws Exception;
    
    /**
     * Default for the three-argument form so implementors need only the two-argument method; the
     * response is dropped on this path.
     */
    public default Object execute(Result result,DataControllerRequest requestInstance,DataControllerResponse responseInstance) throws Exception{
       return execute(result,requestInstance);
   };

}
