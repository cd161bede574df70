/*
 * Handles a data-controller request by finding the named service of an application in the app
 * registry, running it through a connector chosen by service type, and post-processing the result.
 * execute reads appID and serviceID, and lookupService resolves them to a Service. invokeService
 * then gets or creates the connector, calls it and stores the Result as the request attribute
 * "results", before managing the session, the cache id and params meant for the session.
 * initConfig must run first, because connector class names come from the stored Configuration.
 * Connectors are created once per service type and shared across requests through a synchronized
 * map.
 */
package com.solvavo.middleware.services;

import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.connectors.Connector;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.convertions.ResultToJSON;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.ConnectorInitializationException;
import com.solvavo.middleware.exceptions.MBaaSException;
import com.solvavo.middleware.exceptions.ProcessorException;
import com.solvavo.middleware.exceptions.ProcessorInitializationException;
import com.solvavo.middleware.factory.KonyAppFactory;
import com.solvavo.middleware.jmx.mbeans.ActiveServiceCount;
import com.solvavo.middleware.mbaas.MiddlewareMBaasUtils;
import com.solvavo.middleware.processor.Attribute;
import com.solvavo.middleware.processor.Configuration;
import com.solvavo.middleware.processor.Processor;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.IKonyAppRegistryRead;
import com.solvavo.middleware.registry.vo.Application;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.registry.vo.Services;
import com.solvavo.middleware.services.logObservers.DatasourcePayloadLogger;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Service delegate is the main processor which looks up the service from the
 * service registry, gets the right connector to invoke the right connector. It
 * takes care of managing the cache and session
 */
public class ServiceDelegate implements Processor {

    private static final Logger logger = Logger.getLogger(ServiceDelegate.class);
    /**
     * Read once at class load, so a later change to the logger level does not turn the debug
     * branches on or off.
     */
    private static final boolean isDebug = logger.isDebugEnabled();
    /**
     * Connector instances keyed by service type, filled lazily by getConnector; every access
     * happens while holding the lock on this map.
     */
    private HashMap<String, Connector> connectors_ = new HashMap<String, Connector>();
    /**
     * Makes initConfig take effect only once; later calls keep the first processor name and
     * configuration.
     */
    private boolean initialized_ = false;
    /** The processor name_. */
    private String processorName_ = null;
    private Configuration config_ = null;

    /*
     * (non-Javadoc)
     *
     * @see
     * com.solvavo.middleware.processor.Processor#initConfig(java.lang.String,
     * com.solvavo.middleware.processor.Configuration)
     */
    @Override
    public void initConfig(String processorName, Configuration config)
            throws ProcessorInitializationException {
        if (initialized_) {
            return;
        }
        processorName_ = processorName;
        config_ = config;

        initialized_ = true;

    }

    @Override
    public void execute(DataControllerRequest request,
            DataControllerResponse response) throws ProcessorException {
        if (isDebug)
            logger.debug("\n Processor Name : " + processorName_ + "\n");

        String serviceID = request.getParameter("serviceID");
        String appID = request.getParameter("appID");

        if (isDebug)
            logger.debug("Service ID : " + serviceID + " App ID : " + appID);

        // appID is checked before serviceID, so a request missing both gets code 10101.
        // lookupService reuses the same codes for an unknown application (10101) or service
        // (10102).
        if (StringUtils.isBlank(appID)) {
            logger.error("appID is empty. Please provide the appID");
            throw new ProcessorException(processorName_,
                    "10101",
                    "Please provide the appID");
        }

        if (StringUtils.isBlank(serviceID)) {
            logger.error("ServiceID is empty. Please provide the serviceID");
            throw new ProcessorException(processorName_,
                    "10102",
                    "Please provide the serviceID");
        }


        // lookupService throws when the application or service is unknown, so invokeService only
        // ever receives a resolved service.
        Service service = lookupService(appID, serviceID);
        invokeService(service, request, response);
    }


    /**
     * Invokes the service
     * @param service whose configuration properties should be used for connecting to the backend
     * @param request DataControllerRequest
     * @param response DataControllerResponse
     * @return {@link Result}
     * @throws ProcessorException
     */
    public Result execute(Service service,
                           DataControllerRequest request, DataControllerResponse response) throws ProcessorException {

        invokeService(service, request, response);

        // invokeService leaves its result in this attribute, so this returns the connector's
        // result after any session-targeted params have been removed from it.
        Result res = (Result) request
                .getAttribute("results");
        return res;

    }

    /**
     * Get the connector of appropriate type
     * @param serviceType
     * @return
     * @throws ProcessorException
     */
    protected Connector getConnector(String serviceType)
            throws ProcessorException {

        Connector connector;

        // The lock covers lookup, creation and insertion, so two concurrent first requests for a
        // type create only one connector.
        synchronized (connectors_) {
            connector = connectors_.get(serviceType);
            if (connector == null) {

                // The service type is the configuration parameter name, and its value is the
                // connector class name loaded below.
                Attribute attr = config_.getParameter(serviceType);
                if (attr == null) {
                    logger
                            .error("Error: serviceType configuration "
                                    + serviceType
                                    + " is missing or wrong");
                    throw new ProcessorException(processorName_,
                            "10103",
                            "Error: serviceType configuration is missing " +
                                    "or wrong. Please look at possible serviceTypes");
                }

                String className = (String) attr.value_;

                // A failed creation puts nothing in the map, so the next request for the same type
                // tries again. Class-not-found maps to 10104, instantiation failure to 10105, and
                // any other failure to 10104.
                try {
                    connector = (Connector) Class.forName(className)
                            .newInstance();
                } catch (ClassNotFoundException ex) {
                    logger.error(
                            "Error MW10104 Error in loading the connector class for service type "
                                    + serviceType
                            , ex);
                    throw new ProcessorException(processorName_,
                            "10104", "Error in loading the connector class");
                } catch (InstantiationException ex) {

                    logger.error(
                            "Error MW10105: Error in Instantiating the connector class for service type " +  serviceType);
                    throw new ProcessorException(processorName_,
                            "10105", "Error in Instantiating the connector class");
                } catch (Exception ex) {
                    MiddlewareUtils.maskTrace(
                            "Error MW10104: Error in Loading / Instantiating the connector class for service type " + serviceType
                            , ex);
                    throw new ProcessorException(processorName_,
                            "10104", "Error in Loading / Instantiating the connector class for service type");
                }

                connectors_.put(serviceType, connector);
            }
        }

        return connector;
    }

    /**
     * Invokes the service call and the connector we get the result back. And
     * based on the service meta the right response is set.
     *
     * @param service
     *            service that is mapped to service id
     * @param request
     *            Data controller request
     * @param response
     *            Data controller
     * @throws ProcessorException
     */
    public void invokeService(Service service, DataControllerRequest request,
                              DataControllerResponse response) throws ProcessorException {

        // getConnector runs outside the try block, so its ProcessorException propagates unchanged
        // and no active-service count is taken.
        String serviceType = service.getServiceType();

        Connector connector = getConnector(serviceType);
        Result res = null;
        String svcID = null;
        ActiveServiceCount actSvcCount = null;
        // For pass-through requests the application id is used as svcID in counts and messages;
        // otherwise the serviceID parameter is used, or an empty string if it is absent.
        if (MiddlewareUtils.isRequestPassThrough(service)) {
            svcID = service.getApplication().getId();
        } else {
            svcID = request.getParameter("serviceID") == null ? ""
                    : request.getParameter("serviceID");
        }

        /**
         * In case of Exception , add service id to Exception
         */
        try {
            // The connector gets a reference back to this processor before each call; one
            // connector instance serves every service of its type.
            connector.setCallingProcessor(this);
            if (MiddlewareValidationListener.isBeansInstantiated()) {
                // The counter is created only when the management beans are up; the finally block
                // decrements it whether the connector returns or throws.
                actSvcCount = new ActiveServiceCount(svcID);
            }

            // The identity-provider check runs only when an auth URL is configured, and the
            // service it returns replaces the looked-up one for the rest of this method.
            if (EnvironmentFactory.getConfigPropValue(Environment.ENV_COFIG_PROPS.AUTH_URL.name()) != null) {
                // validating that the request headers has same identityProviderrequest header as in the service meta
                service = MiddlewareMBaasUtils.validateIdentityProviderChanges(service, request.getHeaderMap());
            }

            res = connector.execute(service, request, response);
        } catch (MBaaSException ce) {
            // Each connector exception becomes a ProcessorException under this processor's name.
            // MBaaS errors keep code, HTTP status, message and root cause; initialization errors
            // keep code, message and root cause; other connector errors keep code, HTTP status and
            // message.
            MiddlewareUtils.maskTrace(ce.getMessage()
                            + " for service "
                            + service.getId(), ce
            );
            throw new ProcessorException(processorName_, ce.getErrorCode(),
                    ce.getHttpStatusCode(), ce.getMessage(), ce.getRootException());
        } catch (ConnectorInitializationException ce) {
            MiddlewareUtils.maskTrace(ce.getMessage()
                    + " for service " + svcID, ce);
            throw new ProcessorException(processorName_,
                    ce.getErrorCode(), ce.getMessage(), ce.getRootException());
        } catch (ConnectorException ce) {
            MiddlewareUtils.maskTrace(ce.getMessage()
                            + " for service " + svcID, ce);
            throw new ProcessorException(processorName_,
                    ce.getErrorCode(), ce.getHttpStatusCode(),
                    ce.getMessage());
        } finally {
            if (MiddlewareValidationListener.isBeansInstantiated() && actSvcCount != null) // maintaining servie wise active service count
            {
                actSvcCount.decrementServiceCount(svcID);
            }
        }

        // A null result is treated as an error (10106) rather than as an empty response.
        if (res == null)
            throw new ProcessorException(
                    processorName_,
                    "10106",
                    "Results fetched by connector is null for service "
                            + svcID);
        /**
         * At this moment we have the results so plug it to request as
         * attribute
         */
        request.setAttribute("results", res);
        // The session may be null; the cache handling below is then skipped, and any output param
        // targeted at the session raises error 6000.
        Session session = request.getSession(false);
        /**
         * Get the cache details and chech the service will destroy the cache
         * id or not
         */
        if (EnvironmentFactory.getEnvironment().isMemCacheEnabled() &&
                session != null) {
            String clientId = request
                    .getParameter("channel");

            // The session is invalidated only on the "rc" channel, and only for the service ids
            // logout or signoff, compared without case.
            if ("rc".equals(clientId)
                    && ("logout".equalsIgnoreCase(svcID) || "signoff"
                    .equalsIgnoreCase(svcID))) {
                if (isDebug)
                    logger.debug("ServiceID: " + svcID
                            + " invalidating the session");

                session.invalidate();

                if (isDebug)
                    logger.debug("Successfuully invalidating the session");

            } else {
                // recreate the cache if the session has been re-created
                HttpServletRequest originalRequest = (HttpServletRequest) request
                        .getOriginalRequest();

                // SESSIONID holds the session id from when the cache was last set up. A different
                // current id means the session was re-created, so the cache is rebuilt and the
                // stored id is updated.
                String sessionId = (originalRequest != null) ? (String) originalRequest
                        .getAttribute("SESSIONID") : null;
                if (sessionId != null && !session.getId().equals(sessionId)) {
                    if (isDebug) {
                        logger.debug("Session has been re-created, regenerating the cache-id");
                    }
                    if (originalRequest != null) {
                        try {
                            KonyAppFactory.getSessionManagerInstance().recreateCache(
                                    originalRequest);
                            originalRequest.setAttribute("SESSIONID", session.getId());
                        } catch (Exception e) {
                            logger.error("Error while re-creating the cache of service " + svcID);
                        }
                    }
                }

                /**
                 * adding cookie id as param to result in case there is no cookie support
                 */

                if (originalRequest != null) {
                    Object obj = originalRequest.getAttribute("cacheid");
                    if (isDebug) {
                        // Names in the key list have their values masked before logging.
                        if (MiddlewareValidationListener.getKeyList().contains("cacheid")) {
                            logger.debug("Cache ID Provided by the invoking client is " + MiddlewareUtils.maskString(String.valueOf(obj)));
                        } else {
                            logger.debug("Cache ID Provided by the invoking client is " + String.valueOf(obj));
                        }
                    }
                    // A missing attribute counts as no cookie support.
                    boolean isCookieSupported = originalRequest.getAttribute("isCookieSupported") != null ?
                            (Boolean.valueOf((Boolean) originalRequest.getAttribute("isCookieSupported"))) :
                            false;

                    // For example, a client without cookies whose cacheid attribute is set gets
                    // cacheid back as a string param in the result.
                    if (!isCookieSupported && obj != null) {
                        res.setParam(new Param("cacheid", (String) obj, "string"));
                    }
                }

            }
        }

        // Response pass-through services skip both moving params into the session and payload
        // logging.
        if (!MiddlewareUtils.isResponsePassThrough(service)) {

            /**
             * Params targeted at the session are moved from the result into the session
             */
            ArrayList<com.solvavo.middleware.dataobject.Param> rparams = res.getParamList();

            ArrayList<com.solvavo.middleware.registry.vo.Param> osparams = service
                    .getServiceOutput().getParams();
            int osz = osparams.size();

            ArrayList<com.solvavo.middleware.dataobject.Param> removeList = new ArrayList<com.solvavo.middleware.dataobject.Param>();
            // For each output param with target "session", every result param of the same name is
            // copied into the session.
            for (int i = 0; i < osz; i++) {
                com.solvavo.middleware.registry.vo.Param param = osparams
                        .get(i);
                String name = param.getName();
                String target = param.getTarget();
                if ("session".equals(target)) {
                    if (session != null) {
                        int rsz = rparams.size();
                        for (int j = 0; j < rsz; j++) {
                            com.solvavo.middleware.dataobject.Param pr = rparams
                                    .get(j);
                            if (pr != null
                                    && name.equals(pr.getName())) {
                                if (isDebug) {
                                    logger.debug("*****checking param name with p.exclude " + pr.getName() + " is " + MiddlewareValidationListener.getKeyList().contains(pr.getName()));
                                    if (MiddlewareValidationListener.getKeyList().contains(pr.getName())) {
                                        logger.debug("Setting the session attribute : "
                                                + pr.getName() + " value: " + MiddlewareUtils.maskString(pr.getValue()));
                                    } else {
                                        logger.debug("Setting the session attribute : "
                                                + pr.getName() + " value: " + pr.getValue());
                                    }

                                }
                                session.setAttribute(pr.getName(),
                                        pr.getValue());
                                // Matches are removed only after the loops, because removing
                                // inside the index loop with its cached size would shift or
                                // overrun the list. For example, output param token with target
                                // session and result token=abc leaves token=abc in the session and
                                // no token in the result.
                                removeList.add(pr);
                            }
                        }
                    } else {
                        logger.error(
                                "Error 6000: Session deosn't exist where as source is mentioned as session for the param "
                                        + name);
                        // This error names the service type, not the processor name, as its
                        // source, and it is thrown after the result has already been set as the
                        // request attribute.
                        throw new ProcessorException(
                                service.getServiceType(),
                                "6000",
                                "Session deosnt exist where as source is mentioned as session for service "
                                        + svcID);
                    }
                }


            }

            if (!removeList.isEmpty()) {

                if (isDebug)
                    logger.debug(" Removing the parameters which are part of the session from the result object and retaining them in session");

                for (int i = 0; i < removeList.size(); i++) {

                    res.removeParam(removeList.get(i));
                }
            }


            String resString = null;
            // The JSON conversion runs only when payload logging or debug is on; a conversion
            // failure is swallowed and reported only at debug level.
            if (DatasourcePayloadLogger.isEnabled() || isDebug) {
                try {
                    resString = ResultToJSON.debugConvert(res);
                    DatasourcePayloadLogger.log("Datasource Payload response for Service : " + service.getId());
                    DatasourcePayloadLogger.log("Datasource Payload response : " + resString);


                } catch (Exception je) {
                    if (isDebug)
                        logger.debug(
                                " Error in Result Object Conversion to Json : ",
                                je);
                }
            }
            /**
             * Debug Purpose
             */
            if (isDebug) {
                // resString is still null here if the conversion failed.
                logger.debug("Returning the Scrapper Service Results");
                logger.debug("OutputString "
                        + resString);
            }
        }

    }

    /**
     * Looks up the service from the infrastructure. Our infrastructure has
     * the application/service registry set .The connector configuration are
     * stored in the service meta section of the service
     *
     * @param appId
     * @param serviceId
     * @return service meta
     * @throws ProcessorException
     */
    public Service lookupService(String appId, String serviceId)
            throws ProcessorException {

        // The registry is obtained from its shared instance manager on every lookup.
        IKonyAppRegistryRead registry = IKonyAppRegistryRead.InstanceManager
                .getInstance();

        Application app = null;

        try {
            app = registry.getApplication(appId);
        } catch (AppRegistryException ex) {
            // A registry error is logged with a masked trace and then treated like a missing
            // application, so it ends as code 10101.
            MiddlewareUtils.maskTrace(
                    "Cannot Access Registry", ex);
        }

        if (app != null) {
            Services services = app
                    .getServices();
            ArrayList list = services.getService();

            // Linear search; the first service whose id equals serviceId exactly, with case
            // mattering, is returned.
            for (int i = 0; i < list.size(); i++) {

                Service service = (Service) list.get(i);
                if (service.getId().equals(serviceId)) {
                    // The back-reference to the application is set here, and invokeService relies
                    // on it to take the application id for pass-through requests.
                    service.setApplication(app);
                    return service;
                }

            }

            // Reached only when the application exists but none of its services has the requested
            // id.
            MiddlewareUtils.logError(logger ,
                    "Error MW10102: Service does not exist for the specified serviceID.");
            throw new ProcessorException(processorName_,
                    "10102",
                    "Service does not exist for the specified serviceID.");
        } else {

            MiddlewareUtils.logError(logger,
                    "Error MW10101: Application does not exist for the specified appID. ");
            throw new ProcessorException(processorName_,
                    "10101",
                    "Application does not exist for the specified appID."
            );

        }

    }

}
