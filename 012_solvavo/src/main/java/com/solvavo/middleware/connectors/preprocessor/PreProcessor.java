/*
 * Runs one configured pre-processor and returns its boolean verdict to the caller. The class is
 * resolved through DataPreProcessorFactory and receives the input map, the request and the Result,
 * plus the response when it implements DataPreProcessor2. Its run time is recorded under
 * "preProcessorDur" in the request metrics. Failures leave as a ConnectorException tagged
 * "PreProcessor" that carries no HTTP status.
 */
package com.solvavo.middleware.connectors.preprocessor;

import com.solvavo.middleware.common.DataPreProcessor;
import com.solvavo.middleware.common.DataPreProcessor2;
import com.solvavo.middleware.connectors.logservice.MetricsUtils;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.ConnectorInitializationException;
import com.solvavo.middleware.exceptions.MetricsException;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class PreProcessor
{

    private static final Logger LOGGER = Logger
            .getLogger(PreProcessor.class);

    private static final PreProcessor _preProcessor = new PreProcessor();

    private PreProcessor() {

    }

    public static PreProcessor getInstance() {
        return _preProcessor;
    }

    public boolean execute(String className, HashMap<String, Object> inputMap,
            DataControllerRequest request,
            DataControllerResponse response, Result result)  throws ConnectorInitializationException,
           ConnectorException {
        LOGGER.debug("PreProcessor Service Called");

        // Stays false when the object implements neither processor interface, so such a class
        // yields a negative verdict instead of an error.
        boolean valid = false;
        String serviceId = null;
        if (request != null) {
            serviceId = (String) request.getParameter("serviceID");
        }
        Object dataPreProcessorObj = getService(className);
        if (dataPreProcessorObj == null) {
            LOGGER.error("8018: Unable to instantiate object for classname:"
                    + className);
            // The service ID comes from the request's "serviceID" parameter and is null when there
            // is no request.
            throw new ConnectorException("PreProcessor", "8018",
                    "Unable to instantiate Object for service " + serviceId);
        }

        try {
            long preProcessorProcessDur;
            long startTime = System.currentTimeMillis();
            // DataPreProcessor is tested first, so an object implementing both interfaces never
            // receives the response.
            if (dataPreProcessorObj instanceof DataPreProcessor)
                valid = ((DataPreProcessor) dataPreProcessorObj).execute(inputMap,
                        request, result);
            else if (dataPreProcessorObj instanceof DataPreProcessor2)
                valid = ((DataPreProcessor2) dataPreProcessorObj).execute(inputMap,
                        request, response, result);
            // The duration covers only the processor call and is recorded only when that call
            // returns normally.
            preProcessorProcessDur = System.currentTimeMillis() - startTime;
            MetricsUtils.updateServiceTimeToMetricsBean(request,
                    preProcessorProcessDur, "preProcessorDur");
            LOGGER.debug(dataPreProcessorObj.getClass() + " processor process time "
                    + preProcessorProcessDur + " Millisecs");

        } catch (MetricsException mex) {
            MiddlewareUtils.maskTrace(
                    "Metrics Exception while invoking the pre processor, "
                            + mex.getErrorCode_(), mex);
            // A MetricsException keeps its own code and message and must be caught before the
            // Throwable clause below.
            throw new ConnectorException("PreProcessor",
            		mex.getErrorCode_(),
                    mex.getErrorMsg_(), mex);
        } catch (Throwable ex) {
            MiddlewareUtils.maskTrace(
                    "MW8004: Error occurred while invoking the pre processor.", ex);
            // Any other throwable, including one the processor raises on purpose, is wrapped as
            // code 8004.
            throw new ConnectorException("PreProcessor", "8004",
                    "Error occurred while invoking the pre processor for service " + serviceId, ex);
        }
        return valid;
    }

    /**
     * Synchronized on the singleton, so factory lookups from concurrent requests run one at a
     * time, while the processor calls themselves are not serialized.
     */
    private synchronized Object getService(String className) {
        return getServicefromFactory(className);
    }

    /**
     * Only logs a missing class; execute turns the null into code 8018.
     */
    private Object getServicefromFactory(String className) {
        DataPreProcessorFactory jsf = DataPreProcessorFactory.getInstance();
        Object dataPreProcessor = jsf.getService(className);
        if (dataPreProcessor == null)
            LOGGER.error(className + ": Class Not Found in library PATH");

        return dataPreProcessor;
    }
}
