package com.solvavo.middleware.services;

import com.solvavo.middleware.connectors.Connector;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ProcessorException;
import com.solvavo.middleware.exceptions.ProcessorInitializationException;
import com.solvavo.middleware.processor.Configuration;
import com.solvavo.middleware.processor.Processor;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * AbstractServiceDelegate delegates the service search and execution
 * to the connector. Connector returns the Result object and the
 * delegates send this Result object as dataResult output.
 *
 */
public abstract class AbstractServiceDelegate implements Processor {
    private static final Logger LOGGER = Logger.getLogger(AbstractServiceDelegate.class);
    /**
     * Connectors are cached by service type. Access is guarded by synchronizing on this map.
     */
    protected HashMap<String, Connector> connectors_;
    protected boolean initialized_;
    protected String processorName_;
    protected Configuration config_;

    /**
     * Default Constructor
     */
    protected AbstractServiceDelegate() {
        connectors_ = new HashMap<String, Connector>();
        initialized_ = false;
        processorName_ = null;
        config_ = null;
    }

    @Override
    public void initConfig(String processorName, Configuration config)
            throws ProcessorInitializationException {
        // A second call is ignored, so the processor name and configuration set by the first call
        // stay in force for the life of this delegate.
        if (initialized_)
            return;
        processorName_ = processorName;
        config_ = config;
        initialized_ = true;
    }

    /**
     * Executes the ServiceDelegate based on the service ID and application ID
     *
     * @param request Request which is set with application ID and service ID
     * @param response Response to set the response
     * @throws ProcessorException if there is any application does not exist or service does not exists for the application
     * or connector has thrown any exceptions.
     *
     */
    public void execute (DataControllerRequest request, DataControllerResponse response) throws ProcessorException {
        LOGGER.debug("\n Processor Name : " +  processorName_ + "\n");
        String serviceID = request.getParameter("serviceID");
        String appID = request.getParameter("appID");
        String objectId = request.getParameter("objectID");
        String apiVersion = request.getHeader("X-Kony-API-Version");
        // A blank or missing version header falls back to the runtime version of the app. This
        // happens before appID is checked, so a blank appID is passed to the lookup here.
        if(StringUtils.isBlank(apiVersion)){
        	apiVersion=MiddlewareUtils.getRuntimeVersion(appID);
        }
        // The resolved version is stored on the request under "svcver" before validation, so it is
        // set even when the request is then rejected.
        MiddlewareUtils.setAttributeToRequest(request, apiVersion, "svcver");
        LOGGER.debug("Service ID : " + serviceID + " App ID : " + appID);
        // The appID check comes before the serviceID check, so a request missing both reports
        // error 10101.
        if (StringUtils.isBlank(appID)) {
            LOGGER.error("appID is empty. Please provide the appID");
            throw new ProcessorException(processorName_, "10101", "Please provide the appID");
        }
        if (StringUtils.isBlank(serviceID)) {
            LOGGER.error("ServiceID is empty. Please provide the serviceID");
            throw new ProcessorException(processorName_, "10102", "Please provide the serviceID");
        }

        // The lookup always uses the resolved version, never the two-argument overload.
        Service service = lookupService(appID,serviceID, apiVersion);
        // The object ID is written into the shared metadata of the service returned by the lookup,
        // so it is set before the connector is invoked.
        if (StringUtils.isNotBlank(objectId)) {
            MiddlewareUtils.getServiceMetadata(service).setObjectId(objectId);
        }
        invokeService(service, request, response);
    }

    /**
     * Executes the ServiceDelegate based on the service ID and application ID
     *
     * @param service service to execute
     * @param request Request which is set with application ID and service ID
     * @param response Response to set the response
     * @return Result result of the service
     * @throws ProcessorException if there is any application does not exist or service does not exists for the application
     * or connector has thrown any exceptions.
     */
    public Result execute (Service service, DataControllerRequest request,  DataControllerResponse response) throws ProcessorException {
        // The result is read back from the "results" request attribute, which invokeService is
        // expected to set. This returns null if an implementation does not set it.
        invokeService(service, request, response);
        return (Result) request.getAttribute("results");
    }

    /**
     *
     * @param service Service to execute
     * @param request Request object
     * @param response response object
     * @throws ProcessorException if there is any application does not exist or service does not exists for the application
     * or connector has thrown any exceptions.
     */
    public abstract void invokeService(Service service, DataControllerRequest request, DataControllerResponse response) throws ProcessorException;

    /**
     * Function to get the Specific Connector or to build connector based on the service Type configured at configuration file for the mentioned service type
     *
     * @param serviceType type of the service to create the connector
     * @throws ProcessorException if the service type is not configured or the connector cannot be loaded or instantiated
     *
     */
    public abstract Connector getConnector(String serviceType) throws ProcessorException;


    /**
     * LookupService searches the service ID within the application with ID appId in the runtime version
     *
     * @param appId SDK application ID
     * @param serviceId SDK service ID
     * @return Service service desired.
     * @throws ProcessorException If the application or service is not found
     */

     public abstract Service lookupService(String appId, String serviceId) throws ProcessorException ;

    /**
     * LookupService searches the service ID within the specified version of the application with ID appId.
     *
     * @param appId SDK application ID
     * @param serviceId SDK service ID
     * @param version  SDK version ID
     * @return Service service desired.
     * @throws ProcessorException If the application or service is not found
     */


    public abstract Service lookupService(String appId, String serviceId, String version) throws ProcessorException;
}
