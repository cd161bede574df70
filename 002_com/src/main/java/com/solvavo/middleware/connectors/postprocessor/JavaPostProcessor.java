package com.solvavo.middleware.connectors.postprocessor;

import com.solvavo.middleware.common.DataPostProcessor;
import com.solvavo.middleware.common.DataPostProcessor2;
import com.solvavo.middleware.connectors.prepostprocessor.JavaPrePostProcessor;
import com.solvavo.middleware.connectors.prepostprocessor.PrePostProcessorInfo;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;

import java.util.Map;

/**
 * <p>
 * Runs a Java post processor on the result of a service. The processor object
 * must implement <code>DataPostProcessor</code> or
 * <code>DataPostProcessor2</code> from the package
 * <code>com.solvavo.middleware.common</code>; the <code>Result</code> it
 * returns becomes the post processed result.
 * </p>
 */
final class JavaPostProcessor extends JavaPrePostProcessor<Result> {

    /**
     * Bound to the Java post processor entry of PrePostProcessorInfo.
     */
    JavaPostProcessor() {
        super(PrePostProcessorInfo.JAVA_POST_PROCESSOR);
    }

    @Override
    protected Result executeCore(Object processorObj, Map<String, Object> inputMap, Result result,
            DataControllerRequest request, DataControllerResponse response) throws Exception {
        Object resultObj = null;
        // DataPostProcessor is tested first, so an object implementing both interfaces is run
        // without the response.
        if (processorObj instanceof DataPostProcessor) {
            resultObj = ((DataPostProcessor) processorObj).execute(result, request);
        } else if (processorObj instanceof DataPostProcessor2) {
            resultObj = ((DataPostProcessor2) processorObj).execute(result, request, response);
        }
        // An object implementing neither interface yields null rather than an error.
        return (Result) resultObj;
    }
}
