/*
 * Keeps JavaConnector's caching, pre- and post-processing and backend timing, but replaces the
 * backend step with running the JavaScript text held under the config map's "javascript" key.
 * Inputs are parsed with ServiceInputHandler instead of JavaInputHandler, while output handling is
 * inherited unchanged.
 */
package com.solvavo.middleware.connectors;

import com.solvavo.middleware.connectors.io.IServiceInputHandler;
import com.solvavo.middleware.connectors.io.ServiceInputHandler;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.js.JavaScriptExecutorUtil;
import com.solvavo.middleware.registry.vo.Service;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class JavaScriptConnector extends JavaConnector
{
    /* (non-Javadoc)
     * @see com.solvavo.middleware.connectors.JavaConnector#executeService(com.solvavo.middleware.registry.vo.Service, java.util.Map, java.util.Map, com.solvavo.middleware.dataobject.Result, com.solvavo.middleware.controller.DataControllerRequest, com.solvavo.middleware.controller.DataControllerResponse)
     */
    @Override
    protected Result executeService(Service service, Map<String, Object> config, Map<String, Object> inputParams, Result result,
            DataControllerRequest requestInstance, DataControllerResponse responseInstance) throws ConnectorException
    {
        String javaScriptText = (String) config.get("javascript");
        // Null, empty or whitespace-only script text fails before anything runs; NAME here
        // resolves to this class's own field, "JavaScript Connector".
        if (StringUtils.isBlank(javaScriptText))
            throw new ConnectorException(NAME, Opstatus.CONNECTOR_JAVASCRIPT_NULL, new Object[0]);
        // Running the script and turning its output into a Result are left entirely to
        // JavaScriptExecutorUtil, which also receives the incoming result.
        return JavaScriptExecutorUtil.executeJavaScriptAndPrepareResult(service, requestInstance, responseInstance, inputParams, result, javaScriptText);
    }

    @Override
    protected IServiceInputHandler getInputHandler() 
    {
        return new ServiceInputHandler();
    }

    public static final String NAME = "JavaScript Connector";
}
