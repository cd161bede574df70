package com.solvavo.middleware.connectors.prepostprocessor;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.classloader.ClassLoaderUtils;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.MetricsException;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.ServiceUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is an abstract class is common implementation for Java pre/post processors.
 *
 * @param <T> Return type of this processor. It should be Boolean for pre-processor and void for post-processor.
 * @param <U> Processor specific types. Ex: DataPreProcessor, DataPostProcessor, DataPreProcessor2,
 *            DataPostProcessor2, etc.
 */
public abstract class JavaPrePostProcessor<T, U> extends PrePostProcessor<T> {

    private static final Logger LOGGER = LogManager.getLogger(JavaPrePostProcessor.class);

    protected JavaPrePostProcessor(PrePostProcessorInfo processorInfo) {
        super(processorInfo);
    }

    /**
     * To initialize default value for the return type of this pre/post processor.
     *
     * @param result
     * @return boolean value true for pre-processor and null for post processor.
     */
    protected abstract T initialize(Result result);

    /**
     * To determine whether subsequent processors should be executed or flow should be terminated.
     * Pre-processor should return true or false to determine whether to continue execution or not.
     * Post-processor should return false always.
     *
     * @param resultOfLastPrePost
     * @return boolean value to determine whether subsequent processors should be executed or flow should be terminated.
     */
    protected abstract boolean continueExecution(T resultOfLastPrePost);

    /**
     * Core part of this processor where it loads custom class of the processor,
     * invoke method available at processor (execute or execute2), and return type.
     * For pre-processor after execute method returns boolean value whether to continue execution through
     * subsequent processors or not.
     *
     * @param castedInputMap
     * @param request
     * @param response
     * @param result
     * @param resultOfLastPrePost
     * @param processorObj
     * @return T executed result
     * @throws Exception
     */
    protected abstract T executeCore(HashMap<String, Object> castedInputMap, DataControllerRequest request,
        DataControllerResponse response, Result result, T resultOfLastPrePost, U processorObj) throws Exception;

    @Override
    public T executeCore(String classNames, Service service, Map<String, Object> inputMap, Result result,
        DataControllerRequest request, DataControllerResponse response, AppVersion appVersion)
        throws ConnectorException {

        // serviceId stays null when there is no request; it is only used for class loading and
        // error messages.
        String serviceId = null;
        if (request != null) {
            serviceId = request.getParameter("serviceID");
        }
        // classNames is a comma-separated list, run in the order given; no trimming is done, so
        // spaces around a comma stay part of the class name.
        String[] listOfPrePostClasses = classNames.split(",");
        // This cast assumes the caller passes a HashMap; any other Map type throws
        // ClassCastException here, before the loop and its error mapping.
        HashMap<String, Object> castedInputMap = (HashMap<String, Object>) inputMap;
        // The seed value is what gets returned if every entry is skipped by an early break, and is
        // passed to the first processor.
        T resultOfLastPrePost = initialize(result);

        for (String className : listOfPrePostClasses) {
            try {
                U classInstance = getPrePostClassInstance(serviceId, className, service);
                // Each processor receives the previous processor's return value, so the chain
                // threads one value through all classes.
                resultOfLastPrePost = executeCore(castedInputMap, request, response, result, resultOfLastPrePost,
                    classInstance);

                // A false here stops the remaining classes; a pre-processor returning false ends
                // the chain early.
                if (!continueExecution(resultOfLastPrePost)) {
                    break;
                }
            } catch (MetricsException mex) {
                throw new ConnectorException(getName(), mex.getOpstatusCode(), mex.getMessage(),
                    mex.getHttpStatusCode(), mex);
            } catch (ClassCastException cex) {
                throw new ConnectorException(getName(), cex, getHttpStatusCode(response),
                    Opstatus.CONNECTOR_CUSTOM_CODE_INVALID_RESULT,
                    new Object[]{"method for service", serviceId, className});
            } catch (Throwable ex) {
                // A class that could not be loaded is reported with its own opstatus and no HTTP
                // status; every other failure falls through to the generic custom-code error
                // below.
                if (ex instanceof MiddlewareException
                    && ((MiddlewareException) ex).getOpstatusCode() == Opstatus.CONNECTOR_LOADING_CLASS_FAILED
                        .getCode()) {
                    throw new ConnectorException(getName(), ex, Opstatus.CONNECTOR_LOADING_CLASS_FAILED,
                        new Object[]{className, serviceId});
                }

                throw new ConnectorException(getName(), ex, getHttpStatusCode(response),
                    Opstatus.CONNECTOR_CUSTOM_CODE_ERROR,
                    new Object[]{serviceId + " for " + getProcessorInfo().getProcessorType(), className});
            }
        }

        return resultOfLastPrePost;
    }

    /**
     * To load custom class pre/post processor and create instance from it.
     *
     * @param serviceId
     * @param className
     * @param service
     * @return U Instance of Processor specific class bases on its type.
     *           Ex: DataPreProcessor, DataPostProcessor, DataPreProcessor2, DataPostProcessor2, etc.
     */
    private U getPrePostClassInstance(String serviceId, String className, Service service) throws ConnectorException {
        LOGGER.debug("Name of pre/post class before execution: {}", className);
        String jarModule = ServiceUtils.getJarModuleNameFromService(service);
        return ClassLoaderUtils.getCustomClassInstance(serviceId, jarModule, className);
    }

    /**
     * Returns -1 when there is no response or its status code is still 0, meaning none has been
     * set.
     */
    private static int getHttpStatusCode(DataControllerResponse response) {
        return response != null && response.getStatusCode() != 0 ? response.getStatusCode() : -1;
    }
}
