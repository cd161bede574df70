/*
 * Runs one configured post-processor over a service's Result. The class name is resolved to an
 * instance through DataPostProcessorFactory, the instance is called through whichever of the two
 * processor interfaces it implements, and its run time is recorded in the request's metrics under
 * "postProcessorDur". Failures from the lookup, the processor or the metrics update all leave as a
 * ConnectorException tagged "PostProcessor", carrying the response's HTTP status when one is set.
 */
package com.solvavo.middleware.connectors.postprocessor;

import com.solvavo.middleware.common.DataPostProcessor;
import com.solvavo.middleware.common.DataPostProcessor2;
import com.solvavo.middleware.connectors.logservice.MetricsUtils;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.ConnectorInitializationException;
import com.solvavo.middleware.exceptions.MetricsException;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import org.apache.log4j.Logger;

public class PostProcessor
{

    private static final Logger LOGGER = Logger
            .getLogger(PostProcessor.class);
    /**
     * Built eagerly and holds no instance state, so every caller of getInstance shares it.
     */
    private static final PostProcessor _postProcessor = new PostProcessor();

    private PostProcessor() {

    }

    public static PostProcessor getInstance() {
        return _postProcessor;
    }

    
    public Result execute(String className, Result results,
            DataControllerRequest request,
            DataControllerResponse response)  throws ConnectorInitializationException,
            ConnectorException {
        LOGGER.debug("PostProcessor Service Called");
        // -1 stands for no status. It stays -1 when the response is null or reports status 0, and
        // is passed into every ConnectorException below.
        int httpStatusCode = -1;
        String serviceId = null;
        if (request != null) {
            serviceId = (String) request.getParameter("serviceID");
        }

        if (response != null && response.getStatusCode() != 0) {
            httpStatusCode = response.getStatusCode();
        }

        // A null from the factory is reported as code 8018 before any timing starts, with the
        // service ID taken from the request's "serviceID" parameter, which is null when there is
        // no request.
        Object dataPostProcessorObj = getServicefromFactory(className);
        if (dataPostProcessorObj == null) {
            LOGGER.error("Unable to create object for classname:" + className);
            throw new ConnectorException("PostProcessor", "8018",
                    httpStatusCode, "Unable to instantiate Object for service " + serviceId);
        }
        Object resultObj = null;
        Result newResults;
        try {
        
            long postProcessorProcessDur;
            long startTime = System.currentTimeMillis();

            // DataPostProcessor is tested first, so an object implementing both interfaces gets
            // the call without the response.
            if (dataPostProcessorObj instanceof DataPostProcessor)
                resultObj = ((DataPostProcessor) dataPostProcessorObj).execute(
                        results, request);
            else if (dataPostProcessorObj instanceof DataPostProcessor2)
                resultObj = ((DataPostProcessor2) dataPostProcessorObj).execute(
                        results, request, response);

            // Only a call that returns normally is timed and recorded. For example, a start of
            // 1000 ms and an end of 1042 ms record 42 under "postProcessorDur".
            postProcessorProcessDur = System.currentTimeMillis() - startTime;

            MetricsUtils.updateServiceTimeToMetricsBean(request,
                    postProcessorProcessDur, "postProcessorDur");

            LOGGER.debug(dataPostProcessorObj.getClass() + " processor process time "
                    + postProcessorProcessDur + " Millisecs");
        } catch (MetricsException mex) {
            MiddlewareUtils.maskTrace(
                    "Metrics Exception while invoking the post processor, "
                            + mex.getErrorCode_(), mex);
            // A MetricsException keeps its own error code and message. It has to be caught before
            // Throwable, which wraps everything else, errors included, as code 8004.
            throw new ConnectorException("PostProcessor",
            		mex.getErrorCode_(),
                    httpStatusCode, mex.getErrorMsg_(), mex);
        } catch (Throwable ex) {
            MiddlewareUtils.maskTrace(
                    "MW8004: Error occurred while invoking the post processor: "
                            + ex.getMessage(), ex);
            throw new ConnectorException("PostProcessor", "8004",
                    httpStatusCode, "Error occurred while invoking the post processor for service " + serviceId,
                    ex);
        }
        try {
            // The processor's return value is cast to Result, and a non-Result object is reported
            // as code 8008.
            newResults = (Result) resultObj;
            return newResults;
        } catch (ClassCastException ex) {
            LOGGER.error("MW8008: Invalid Result object: " + ex.getMessage(),
                    ex);
            throw new ConnectorException("PostProcessor", "8008",
                    httpStatusCode, "Invalid Result object returned on method invocation for service " + serviceId, ex);
        }
    }

    /**
     * Logs a missing class but leaves the throwing to execute.
     */
    private Object getServicefromFactory(String className) {
        DataPostProcessorFactory jsf = DataPostProcessorFactory.getInstance();
        Object dataPostProcessor = jsf.getService(className);

        if (dataPostProcessor == null)
            LOGGER.error(className + ": Class Not Found in library PATH");

        return dataPostProcessor;
    }
}
