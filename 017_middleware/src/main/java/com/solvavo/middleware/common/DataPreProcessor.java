package com.solvavo.middleware.common;

import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;

import java.util.HashMap;

/**
 * This interface needs to be implemented to use as Pre processor under
 * orchestration services. Please find example below: <br/>
 * 
 * <br/>
 * 
 * **Fabric Code**
 * 
 * <pre>
 * public boolean execute(HashMap inputParams, DataControllerRequest request, Result errorResult) {
 * 	HashMap headers = (HashMap) request.getHeaderMap();
 * 	/*
 *      Header map can be used to pass cookies, authorization tokens, etc to
 *      be passed to backends services.
 *      Note : Designer project requires the following imports :
 *           import java.util.HashMap;
 *           import com.solvavo.middleware.common.DataPreProcessor;
 *           import com.solvavo.middleware.controller.DataControllerRequest;
 *           import com.solvavo.middleware.dataobject.Result;
 * 
 * 
 * 	inputParams.put("h_JSESSIONID", "xyz");
 * 
 * 	return true;
 * }
 * </pre>
 * 
 * <br/>
 * <br/>
 * 
 * The returned boolean flag, when true indicates the requested orchestration
 * service to execute further. <br/>
 * Whereas, false flag indicates the orchestration service to just return the
 * input as its response without executing further logic of the service.
 * 
 *
 */
public interface DataPreProcessor extends DataPreProcessor2 {

    /**
     * Older form without a response; the flag keeps the meaning described above, true to go on and
     * false to return the input.
     */
    public boolean execute(HashMap inputMap, DataControllerRequest dcRequest, Result errorResult) throws Exception;
    
    /**
     * Bridges the four-argument form to the three-argument one so the framework can call both
     * kinds of implementor the same way; dcResponse is not passed on.
     */
    public default boolean execute(HashMap inputMap, DataControllerRequest dcRequest,
            DataControllerResponse dcResponse,  Result errorResult) throws Exception{
    	return execute(inputMap,dcRequest,errorResult);
    }
    
}
