/*
 * Adapts custom Java pre-processor classes of type DataPreProcessor2 to the generic Java pre/post
 * processor loop. The loop starts from true, calls each loaded class's execute with the input map,
 * request, response and result, and stops at the first class that returns false.
 */
package com.solvavo.middleware.connectors.preprocessor;

import com.solvavo.middleware.common.DataPreProcessor2;
import com.solvavo.middleware.connectors.prepostprocessor.JavaPrePostProcessor;
import com.solvavo.middleware.connectors.prepostprocessor.PrePostProcessorInfo;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;

import java.util.HashMap;

/**
 * This is an implementation of {@link DataPreProcessor2} pre-processors on top of {@link JavaPrePostProcessor}.
 */
final class JavaPreProcessor extends JavaPrePostProcessor<Boolean, DataPreProcessor2> {

    JavaPreProcessor() {
        super(PrePostProcessorInfo.JAVA_PRE_PROCESSOR);
    }

    @Override
    protected Boolean initialize(Result result) {
        return true;
    }

    @Override
    protected boolean continueExecution(Boolean resultOfLastPrePost) {
        // The Boolean returned by the last class is the loop's stop signal as it is, so a false
        // from any class skips every class listed after it.
        return resultOfLastPrePost;
    }

    @Override
    protected Boolean executeCore(HashMap<String, Object> castedInputMap, DataControllerRequest request,
        DataControllerResponse response, Result result, Boolean resultOfLastPrePost, DataPreProcessor2 processorObj)
        throws Exception {

        return processorObj.execute(castedInputMap, request, response, result);
    }

}
