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
public interface JavaService extends JavaService2 {

    /**
     * The method invokes the custom logic written by user to process the given
     * input
     * 
     * @param methodID
     *            - ID of the custom service defined by user which is
     *            automatically provided by framework.
     * @param params
     *            - Array of parameters to be passed to JavaServices
     * @return Returns Object
     */
    public Object invoke(String methodID, Object[] params) throws Exception;

    /**
     * Default for the four-argument form so older implementors keep working; the request and
     * response objects are not passed on to invoke(methodID, params).
     */
    public default Object invoke(String methodId, Object[] methodParameters, DataControllerRequest requestInstance,
            DataControllerResponse responseInstance) throws Exception {
        return invoke(methodId, methodParameters);
    }

}
