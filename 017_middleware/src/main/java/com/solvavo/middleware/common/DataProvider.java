package com.solvavo.middleware.common;

import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.exceptions.ConnectorException;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * This interface should be implemented for writing custom logic to give a
 * backend call using a resource.
 * 
 *
 */
public interface DataProvider {

    /**
     * For writing data processor
     * 
     * @param serverInstanceId
     * @param controllerRequest
     * @param controllerResponse
     * @param returnType
     * @param env
     * @param files
     * @param headerMap
     * @throws ConnectorException
     */
    public void execute(String serverInstanceId, DataControllerRequest controllerRequest,
	    DataControllerResponse controllerResponse, String returnType, Map<String, String> env,
	    List<File> files, Map<String, Object> headerMap) throws ConnectorException;

}
