/*
 * Post processor that adds no state of its own and delegates all work to JavaScriptExecutorUtil.
 */
package com.solvavo.middleware.connectors.postprocessor;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.connectors.prepostprocessor.PrePostProcessor;
import com.solvavo.middleware.connectors.prepostprocessor.PrePostProcessorInfo;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.js.JavaScriptExecutorUtil;
import com.solvavo.middleware.registry.vo.Service;

import java.util.Map;

/**
 * <p>
 * Runs the configured post processor JavaScript against the result of a
 * service and returns the result prepared from it.
 * </p>
 */
final class JavaScriptPostProcessor extends PrePostProcessor<Result> {

    /**
     * Passes the info constant that identifies this processor kind to the base class.
     */
    JavaScriptPostProcessor() {
        super(PrePostProcessorInfo.JAVASCRIPT_POST_PROCESSOR);
    }

    @Override
    public Result executeCore(String postProcessorJavaScript, Service service, Map<String, Object> inputMap,
            Result result, DataControllerRequest request, DataControllerResponse response, AppVersion appVersion)
            throws ConnectorException {
        // Only the service, request, response, result and script text are passed on; inputMap and
        // appVersion are not used, and null fills the argument between response and result. Any
        // ConnectorException from the script run propagates to the caller.
        return JavaScriptExecutorUtil.executeJavaScriptAndPrepareResult(service, request, response, null, result,
                postProcessorJavaScript);
    }

}
