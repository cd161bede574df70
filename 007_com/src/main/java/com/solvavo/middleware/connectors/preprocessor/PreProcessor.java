/*
 * Runs one customer Java pre processor, chosen by class name, against a service's input map and
 * reports whether the service may continue. A single eagerly created instance is shared. execute
 * resolves the object through DataPreProcessorFactory inside a synchronized lookup and calls it
 * through whichever of the two pre processor interfaces it implements. It then records the elapsed
 * time on the request and wraps every failure in a ConnectorException.
 */
package com.solvavo.middleware.connectors.preprocessor;

import com.solvavo.middleware.common.DataPreProcessor;
import com.solvavo.middleware.common.DataPreProcessor2;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.ConnectorInitializationException;
import com.solvavo.middleware.exceptions.MetricsException;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Pre processor singleton class that looks up and executes the data pre
 * processors
 */
public class PreProcessor {

    private static final Logger LOGGER = Logger.getLogger(PreProcessor.class);

    private static final PreProcessor _preProcessor = new PreProcessor();

    private PreProcessor() {
    }

    public static PreProcessor getInstance() {
        return _preProcessor;
    }

    /**
     * Returns the processor's verdict. An object implementing neither DataPreProcessor nor
     * DataPreProcessor2 is never called and false is returned, which stops the service.
     * DataPreProcessor is checked first, so an object implementing both gets only the
     * three-argument call, without the response.
     */
    public boolean execute(String className, HashMap inputMap, DataControllerRequest request,
                           DataControllerResponse response, Result result) throws ConnectorInitializationException, ConnectorException {
        LOGGER.debug("PreProcessor Service Called");
        boolean valid = false;
        String serviceId = null;
        // request may be null; serviceId then stays null and appears as "null" in the error
        // messages below.
        if (request != null) {
            serviceId = request.getParameter("serviceID");
        }

        Object dataPreProcessorObj = getService(className);

        // Thrown outside the try block, so this exception reaches the caller as is instead of
        // being rewrapped with code 8004.
        if (dataPreProcessorObj == null) {
            LOGGER.error("8108: Unable to instantiate object for classname:" + className);
            throw new ConnectorException("PreProcessor", "8018",
                    "Unable to instantiate Object for service " + serviceId);
        }
        try {
            long startTime = System.currentTimeMillis();
            if (dataPreProcessorObj instanceof DataPreProcessor) {
                valid = ((DataPreProcessor) dataPreProcessorObj).execute(inputMap,
                        request, result);
            } else if (dataPreProcessorObj instanceof DataPreProcessor2) {
                valid = ((DataPreProcessor2) dataPreProcessorObj).execute(inputMap,
                        request, response, result);
            }
            // Elapsed wall-clock time in milliseconds, stored on the request under
            // preProcessorDur; for example, a start of 1000 and an end of 1042 give 42.
            long preProcessorProcessDur = System.currentTimeMillis() - startTime;

            MiddlewareUtils.setDuration(request, preProcessorProcessDur,
                "preProcessorDur");

            LOGGER.debug(dataPreProcessorObj.getClass() + " processor process time "
                + preProcessorProcessDur + " Millisecs");
           return valid;
        } catch (MetricsException mex) {
            MiddlewareUtils.maskTrace("Metrics Exception while invoking the pre processor, " + mex.getErrorCode_(), mex);
            throw new ConnectorException("PreProcessor MetricsException", mex.getErrorCode_(),
                mex.getErrorMsg_(), mex);
        } catch (Exception ex) {
            MiddlewareUtils.maskTrace("MW8004: Error occurred while invoking the pre processor.", ex);
            throw new ConnectorException("PreProcessor", "8004",
                    "Error occurred while invoking the pre processor for service " + serviceId, ex);
        }
    }

    /**
     * synchronized serialises factory lookups across threads sharing the singleton; the processor
     * call itself runs outside the lock.
     */
    private synchronized Object getService(String className) {
        return getServicefromFactory(className);
    }

    /**
     * Returns null when the factory has nothing for the name, which execute turns into error 8018.
     */
    private Object getServicefromFactory(String className) {
        DataPreProcessorFactory jsf = DataPreProcessorFactory.getInstance();
        Object dataPreProcessor = jsf.getService(className);
        if (dataPreProcessor == null) {
            LOGGER.error(className + ": Class Not Found in library PATH");
        }
        return dataPreProcessor;
    }

}
