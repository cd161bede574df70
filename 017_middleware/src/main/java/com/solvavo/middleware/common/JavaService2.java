package com.solvavo.middleware.common;

import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;

/**
 * The interface should be implemented for invoking custom Java services as part
 * of Orchestration service. The custom service can be found under
 * stubs -> local directory
 * 
 *
 */
public interface JavaService2 {

    /**
     * The method invokes the custom logic written by user to process the given
     * input
     * 
     * @param sMethodId
     *            - ID of the custom service defined by user which is
     *            automatically provided by framework.
     * @param inputArray
     *            - Array of parameters to be passed to JavaServices
     * @return Returns Object
     */
    public Object invoke(String sMethodId, Object[] inputArray, DataControllerRequest request,
            DataControllerResponse response) throws Exception;

}
