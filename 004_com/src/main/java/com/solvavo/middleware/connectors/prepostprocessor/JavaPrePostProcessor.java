/*
 * Runs custom Java classes named in the configuration as pre- or post-processing steps. The
 * configured string is split on commas, and each class is loaded from the service's jar module and
 * handed to the subclass's executeCore in turn. Each call receives the value returned by the one
 * before it, starting from initialize(result). After each class, continueExecution decides whether
 * to stop early. Failures are turned into ConnectorExceptions with opstatus codes, and the tracer
 * for each loaded class is ended whatever the outcome.
 */
package com.solvavo.middleware.connectors.prepostprocessor;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.appservices.custom.processors.exception.FabricCustomCodeException;
import com.solvavo.middleware.classloader.ClassLoaderUtils;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.MetricsException;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.ObjectServicesException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.tracer.MiddlewareTracerStore;
import com.solvavo.middleware.utilities.ServiceUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * T is the value passed from one custom class to the next; U is the type of the loaded custom
 * class instance.
 */
public abstract class JavaPrePostProcessor<T, U> extends PrePostProcessor<T> {

    private static final Logger LOGGER = Logger.getLogger(JavaPrePostProcessor.class);

    protected JavaPrePostProcessor(PrePostProcessorInfo processorInfo) {
        super(processorInfo);
    }

    /*
     * Runs the comma separated pre/post classes in order; the input map is
     * expected to be a HashMap, hence the explicit cast
     */
    @Override
    public T executeCore(String classNames, Service service, Map<String, Object> inputMap, Result result,
            DataControllerRequest request, DataControllerResponse response, AppVersion appVersion)
            throws ConnectorException {
        // serviceId stays null when there is no request, and it is then used as null in class
        // loading and error messages.
        String serviceId = null;
        if (request != null) {
            serviceId = request.getParameter("serviceID");
        }

        // Entries are not trimmed, so "a.B, c.D" gives the names "a.B" and " c.D" with its leading
        // space. They run in the order written.
        String[] listOfPrePostClasses = classNames.split(",");
        // The cast is outside the try block, so a map that is not a HashMap raises
        // ClassCastException directly, not a ConnectorException.
        HashMap<String, Object> castedInputMap = (HashMap<String, Object>) inputMap;
        // The first class receives the value that initialize builds from the incoming result.
        T resultOfLastPrePost = initialize(result);

        for (String className : listOfPrePostClasses) {
            U classInstance = null;
            try {
                classInstance = getPrePostClassInstance(serviceId, className, service);

                // Actual Pre/Post Processing Logic
                resultOfLastPrePost = executeCore(castedInputMap, request, response, result, resultOfLastPrePost,
                        classInstance);

                // When continueExecution returns false, the remaining classes are skipped and the
                // current value is returned; the finally block still ends the tracer.
                if (!continueExecution(resultOfLastPrePost)) {
                    /*
                     * Stop when the result says not to continue
                     */
                    return resultOfLastPrePost;
                }
            } catch (MetricsException mex) {
                // A metrics failure keeps its own opstatus, message and HTTP status.
                throw new ConnectorException(getName(), mex.getOpstatusCode(), mex.getMessage(),
                        mex.getHttpStatusCode(), mex);
            } catch (ClassCastException cex) {
                // A ClassCastException thrown while a class runs is reported as an invalid custom
                // code result for this service and class.
                throw new ConnectorException(getName(), cex, getHttpStatusCode(response),
                        Opstatus.CONNECTOR_CUSTOM_CODE_INVALID_RESULT, "method for service", serviceId, className);
            } catch (ObjectServicesException | FabricCustomCodeException ex) {
                // These exceptions already carry an opstatus and an HTTP status, so both are
                // copied unchanged.
                throw new ConnectorException(getName(), ex.getOpstatusCode(), ex.getMessage(), ex.getHttpStatusCode(),
                        ex);

            } catch (Throwable ex) {
                // A class that could not be loaded keeps the CONNECTOR_LOADING_CLASS_FAILED code
                // so it is not reported as a custom code error. Any other Throwable, including
                // Errors, becomes CONNECTOR_CUSTOM_CODE_ERROR.
                if (ex instanceof MiddlewareException) {
                    if (((MiddlewareException) ex).getOpstatusCode() == Opstatus.CONNECTOR_LOADING_CLASS_FAILED
                            .getCode()) {
                        throw new ConnectorException(getName(), ex, Opstatus.CONNECTOR_LOADING_CLASS_FAILED, className,
                                serviceId);
                    }
                }

                throw new ConnectorException(getName(), ex, getHttpStatusCode(response),
                        Opstatus.CONNECTOR_CUSTOM_CODE_ERROR,
                        serviceId + " for " + getProcessorInfo().getProcessorType(), className);
            } finally {
                // The tracer is ended only when the class instance was loaded, and a tracer
                // failure is logged so it does not hide the outcome.
                if (Objects.nonNull(classInstance)) {
                    try {
                        MiddlewareTracerStore.endTracer(classInstance.getClass());
                    } catch (FabricCustomCodeException tracerEx) {
                        LOGGER.E().errorLog(Logger.T, tracerEx.getMessage(), tracerEx);
                    }
                }
            }
        }

        return resultOfLastPrePost;
    }

    /**
     * Builds the starting value passed to the first custom class.
     */
    protected abstract T initialize(Result result);

    /**
     * Returning false stops the chain after the current class.
     */
    protected abstract boolean continueExecution(T resultOfPrePost);

    /**
     * Runs one custom class. It receives the value from the previous class and returns the value
     * for the next one.
     */
    protected abstract T executeCore(HashMap<String, Object> inputMap, DataControllerRequest request,
            DataControllerResponse response, Result result, T resultOfLastPrePost, U classInstance)
            throws java.lang.Exception;

    /**
     * Loads an instance of the configured pre/post class from the service's jar module.
     *
     * @return instance of the configured class
     */
    private U getPrePostClassInstance(String serviceId, String className, Service service) throws ConnectorException {
        LOGGER.D().debugLog(Logger.T, "Name of pre/post class before execution: {}", className);
        String jarModule = ServiceUtils.getJarModuleNameFromService(service);
        // The unchecked cast to U is not checked at run time here. A type mismatch shows up later,
        // where the instance is used.
        return (U) ClassLoaderUtils.getCustomClassInstance(serviceId, jarModule, className);
    }

    private static int getHttpStatusCode(DataControllerResponse response) {
        // Falls back to -1 when there is no response or its status is still 0; for example, a
        // status of 500 is passed through as 500.
        return response != null && response.getStatusCode() != 0 ? response.getStatusCode() : -1;
    }

}
