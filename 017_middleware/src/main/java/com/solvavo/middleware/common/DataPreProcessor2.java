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
 * public boolean execute(HashMap inputParams, DataControllerRequest request,DataControllerResponse response, Result errorResult) {
 * 	HashMap headers = (HashMap) request.getHeaderMap();
 *  /*
 *   Header map can be used to pass cookies, authorization tokens, etc to
 *   be passed to backends services.
 *   Note : Designer project requires the following imports :
 *        import java.util.HashMap;
 *        import com.solvavo.middleware.common.DataPreProcessor2;
 *        import com.solvavo.middleware.controller.DataControllerRequest;
 *        import com.solvavo.middleware.controller.DataControllerResponse;
 *        import com.solvavo.middleware.dataobject.Result;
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
public interface DataPreProcessor2 {

    /**
     * Returns true to let the orchestration service go on, false to return the input as the
     * response without further logic; inputMap may be changed in place, e.g. to add h_ entries.
     */
    public boolean execute(HashMap inputMap, DataControllerRequest requestInstance,DataControllerResponse responseInstance, Result errorResult) throws Exception;
    
}
