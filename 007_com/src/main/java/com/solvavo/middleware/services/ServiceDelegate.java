/*
 * Resolves a Service from the application registry, runs it through a connector chosen by its
 * service type, then post-processes the connector's Result before the request continues.
 * Connectors are built lazily from class names in the processor configuration and cached per
 * service type in the shared connectors_ map, which is locked during lookup and creation. After a
 * successful call the Result is stored as the "results" request attribute. Output params targeted
 * at the session are moved from the Result into the session, cache-id handling applies when
 * memcache is enabled, and the payload can be logged. The inherited execute calls lookupService
 * and then invokeService, so registry errors surface before any connector is touched.
 */
package com.solvavo.middleware.services;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.classloader.MiddlewareClassloaderFactory;
import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.config.DatasourcePayloadLogger;
import com.solvavo.middleware.connectors.Connector;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.convertions.ResultToJSON;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.ConnectorInitializationException;
import com.solvavo.middleware.exceptions.MBaaSException;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.ProcessorException;
import com.solvavo.middleware.factory.KonyAppFactory;
import com.solvavo.middleware.jmx.mbeans.ActiveServiceCount;
import com.solvavo.middleware.mbaas.MiddlewareMBaasUtils;
import com.solvavo.middleware.processor.Attribute;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.IKonyAppRegistryRead;
import com.solvavo.middleware.registry.impl.ApplicationHelper;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.vo.Application;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.solvavo.middleware.utilities.ServiceConnectorUtil;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * ServiceDelegate delegates the service search and execution
 * to the connector. Connector returns the Result object and the
 * delegates send this Result object as dataResult output.
 *
 */
public class ServiceDelegate extends AbstractServiceDelegate {
    private static final Logger LOGGER = Logger.getLogger(ServiceDelegate.class);
    /**
     * Read once when the class loads, so changing the log level at runtime does not change which
     * debug branches below run.
     */
    private static final boolean isDebug = LOGGER.isDebugEnabled();

    /**
     * Fails with a ProcessorException at the first broken step (unknown service type, connector
     * error, null result, missing session). A Result is stored on the request only when the
     * connector returns one.
     */
    @Override
    public void invokeService(Service service, DataControllerRequest request, DataControllerResponse response) throws ProcessorException { 
        String serviceType = service.getServiceType();
        // Throws before any connector work if the service type has no configured or loadable
        // connector, so nothing below runs for such services.
        Connector connector = getConnector(serviceType);

        Result res = null;

        String svcID = service.getId();
        // Stays null when the JMX beans are not instantiated; the finally block relies on that
        // null check to skip the decrement.
        ActiveServiceCount actSvcCount = null;

        try {
            // The connector is a cached instance shared by every call for this service type, and
            // this delegate is set as its calling processor on each call.
            connector.setCallingProcessor(this);

            if(MiddlewareValidationListener.isBeansInstantiated()) {
                // Created only when beans are instantiated; the finally block decrements the count
                // for the same svcID only when this object exists.
                actSvcCount = new ActiveServiceCount(svcID);
            }

            // The service passed on to the connector and used for all later steps is the one
            // returned here, not the one the caller supplied.
            service = MiddlewareMBaasUtils.validateIdentityProviderChanges(service,request.getHeaderMap());

            res = connector.execute(service, request, response);
        } catch (MBaaSException ce) {
            // Each connector failure is masked in the trace with the service id appended, then
            // rethrown as a ProcessorException under this processor's name. MBaaS failures keep
            // error code, HTTP status and root cause; initialization failures keep code and root
            // cause; other connector failures keep code and HTTP status.
            MiddlewareUtils.maskTrace(ce.getMessage()+" for service " + svcID,  ce);
            throw new ProcessorException(this.processorName_,ce.getErrorCode(),ce.getHttpStatusCode(), ce.getMessage(),ce.getRootException()); 
        } catch (ConnectorInitializationException ce) {
            MiddlewareUtils.maskTrace(ce.getMessage()+" for service " + svcID,  ce);
            throw new ProcessorException(this.processorName_,ce.getErrorCode(), ce.getMessage(),ce.getRootException());
        } catch (ConnectorException ce) {
            MiddlewareUtils.maskTrace(ce.getMessage()+" for service " + svcID,  ce);
            throw new ProcessorException(this.processorName_,ce.getErrorCode(), ce.getHttpStatusCode(), ce.getMessage());
        } finally {
            // Runs after success and after any of the rethrown failures, so the active count is
            // decremented even when the connector throws.
            if(MiddlewareValidationListener.isBeansInstantiated() && actSvcCount!=null){
                actSvcCount.decrementServiceCount(svcID);
            }
        }


        // A null Result is treated as a failure with code 10106, and nothing is stored under
        // "results".
        if (res == null) {
            LOGGER.error("Results fetched by connector is null for service " + svcID);
            throw new ProcessorException(this.processorName_,  "10106", "Results fetched by connector is null for service " + svcID);
        }

        //set the dataResult
        request.setAttribute("results", res);

        //retrieve and set session stuff
        Session session = request.getSession(false);

        // The session is fetched with false, so this block only handles a session that already
        // exists and runs only when memcache is enabled.
        if(EnvironmentFactory.getEnvironment().isMemCacheEnabled() && session != null) {
            String channelID = request.getParameter("channel");
            // Case-insensitive for the service id but not the channel: channel "rc" with svcID
            // "Logout" invalidates the session, while channel "RC" does not.
            if(("rc".equals(channelID)) && ("logout".equalsIgnoreCase(svcID) || "signoff".equalsIgnoreCase(svcID))){
                LOGGER.debug("ServiceID: "+ svcID + " invalidating the session");
                session.invalidate();
                LOGGER.debug("Successfuully invalidating the session");
            } else {
                // The original request may be absent, in which case both the session-id check and
                // the cache-id step below are skipped.
                HttpServletRequest originalRequest = (HttpServletRequest)request.getOriginalRequest();
                String sessionId=null;
                if(originalRequest != null){
                    sessionId=(String)originalRequest.getAttribute("SESSIONID");
                }

                // A stored SESSIONID that differs from the live session id means the session was
                // replaced. The cache is rebuilt and the attribute updated so later calls compare
                // against the new id.
                if (sessionId!=null && !session.getId().equals(sessionId)){
                    LOGGER.debug("Session has been re-created, regenerating the cache-id");
                    if(originalRequest !=null){
                        try {
                            KonyAppFactory.getSessionManagerInstance().recreateCache(originalRequest);
                            originalRequest.setAttribute("SESSIONID",session.getId());
                        } catch (Exception e) {
                            // A failed cache rebuild is only logged; the service result is still
                            // returned, and SESSIONID is left unchanged so the next call tries
                            // again.
                            LOGGER.error("Error while re-creating the cache of service "+ svcID);
                        }
                    }
                }

                if(originalRequest !=null){
                    Object obj = originalRequest.getAttribute("cacheid");
                    if(isDebug) {
                        // The cache id is masked in the log when "cacheid" is one of the listed
                        // sensitive keys.
                        if(MiddlewareValidationListener.getKeyList().contains("cacheid")) {
                            LOGGER.debug("Cache ID Provided by the invoking client is " + MiddlewareUtils.maskString(String.valueOf(obj)));
                        } else {
                            LOGGER.debug("Cache ID Provided by the invoking client is " + String.valueOf(obj));
                        }
                    }
                    // Defaults to false when the attribute is absent, so a cacheid attribute is
                    // then echoed back to the client as a "cacheid" string param in the Result.
                    boolean isCookieSupported = originalRequest.getAttribute("isCookieSupported") != null ? (Boolean.valueOf(((Boolean)originalRequest.getAttribute("isCookieSupported")).booleanValue()).booleanValue()) : false;
                    if (!isCookieSupported && obj != null) res.setParam(new Param("cacheid", (String)obj, "string"));
                }
            }
        }


        // Pass-through responses skip both the session mapping and the payload logging below.
        if(!MiddlewareUtils.isResponsePassThrough(service)) { 

            //setting session parmas to session
            ArrayList<Param> rparams = res.getParamList();
            ArrayList<com.solvavo.middleware.registry.vo.Param> osparams = service.getServiceOutput().getParams();
            ArrayList<Param> removeList =  new ArrayList<Param>();
            // For each declared output param whose target is "session", matching Result params are
            // copied into the session. A missing session fails with code 6000, reported under the
            // service type rather than the processor name.
            for (int i=0; i<osparams.size(); i++) {
                com.solvavo.middleware.registry.vo.Param param = osparams.get(i);
                String name = param.getName();
                String target = param.getTarget();
                if ("session".equals(target)) {
                    if (session == null) {
                        LOGGER.error("Error 6000: Session deosn't exist where as source is mentioned as session for the param " + name);
                        throw new ProcessorException(service.getServiceType(), "6000", "Session deosnt exist where as source is mentioned as session for service " + svcID);
                    }
                    // Matches are only queued here and removed after the loops, because removing
                    // from rparams while indexing through it would shift later entries past j.
                    int rsz = rparams.size(); 
                    for (int j=0; j<rsz; j++) {
                        Param pr = rparams.get(j);
                        // Null entries in the Result's param list are skipped, not treated as
                        // errors.
                        if(pr==null){
                            continue;
                        }
                        // Every Result param with this name is copied and queued, so duplicates
                        // are each set in turn and all of them are removed.
                        if (name.equals(pr.getName())) {
                            if(isDebug) {
                                LOGGER.debug("Checking param name with p.exclude " + pr.getName() + " is " + MiddlewareValidationListener.getKeyList().contains(pr.getName()));
                                if(MiddlewareValidationListener.getKeyList().contains(pr.getName())) {
                                    LOGGER.debug("Setting the session attribute : " + pr.getName() + " value: " + MiddlewareUtils.maskString(pr.getValue()));
                                } else {
                                    LOGGER.debug("Setting the session attribute : " + pr.getName() + " value: " + pr.getValue());
                                }
                            }
                            session.setAttribute(pr.getName(), pr.getValue());
                            //Add 'pr' to the removeList to remove it from result object
                            removeList.add(pr);	
                        }
                    }
                }
            }

            // Session-targeted params are removed so the client response does not carry values
            // that now live only in the session.
            if(!removeList.isEmpty()){
                LOGGER.debug("Removing the parameters which are part of the session from the result object and retaining them in session");
                for(int i=0; i< removeList.size(); i++){
                    res.removeParam(removeList.get(i));	
                }
            }

            //log the service response payload when payload logging or debug is enabled
            String resString = null;
            // Runs when either payload logging or debug is on. A failed JSON conversion is only
            // logged at debug level and never fails the service call.
            if(DatasourcePayloadLogger.isEnabled() || isDebug){
                try {
                    resString = ResultToJSON.debugConvert(res);
                    LOGGER.debug("Service response : " + resString);
                    DatasourcePayloadLogger.log("Datasource Payload response for Service : %s", service.getId());
                    DatasourcePayloadLogger.log("Datasource Payload response : %s", resString);
                } catch(Exception je) {
                    LOGGER.debug("Error in Result Object Conversion to Json : ",je);
                }
            }

        } 
    }

    /**
     * Builds at most one connector per service type while holding the map lock, so concurrent
     * first calls for the same type share one instance. Failures are not cached, so the next call
     * for that type retries the whole lookup.
     */
    @Override
    public Connector getConnector(String serviceType) throws ProcessorException{
        Connector connector;
        synchronized (connectors_) {
            connector = connectors_.get(serviceType);
            if (connector == null) {
                // The configuration parameter keyed by service type holds the connector class
                // name; a missing entry gives error 10103.
                Attribute attr =config_.getParameter(serviceType);
                if(attr == null){
                    LOGGER.error("Error: serviceType configuration " + serviceType + " is missing or wrong");
                    throw new ProcessorException(this.processorName_, "10103", "Error: serviceType configuration is missing or wrong. Please look at possible serviceTypes");
                }
                // The configured value is assumed to be a String, so any other type fails here
                // with a ClassCastException.
                String className = (String)attr.value_;
                try {
                    connector = (Connector)MiddlewareClassloaderFactory.getClassLoader().getInstance(className);
                } catch (MiddlewareException ex) {
                    LOGGER.error("Error MW10105: Error in Instantiating the connector class for service type " + serviceType);
                    throw new ProcessorException(this.processorName_,  "10105", "Error in Instantiating the connector class");
                } catch(Error ex) {
                    LOGGER.error(
                            "Error MW10104: Error in Loading / Instantiating the connector class for service type " + serviceType, ex);
                    throw new ProcessorException(this.processorName_,  "10104", "Error in Loading / Instantiating the connector class for service type");
                }
                // A class loader that returns null without throwing is also reported as 10104.
                if (connector == null) {
                    LOGGER.error("Error MW10104 Error in loading the connector class for service type " + serviceType);
                    throw new ProcessorException(this.processorName_,  "10104", "Error in loading the connector class");
                }
                // Only a successfully created connector is cached.
                connectors_.put(serviceType, connector);
            }
        }
        return connector;
    }

    /**
     * Resolves the application's runtime version first, then defers to the three-argument lookup.
     */
    @Override
    public Service lookupService(String appId, String serviceId) throws ProcessorException {
        String version = MiddlewareUtils.getRuntimeVersion(appId);
        return lookupService(appId, serviceId, version);
    }

    @Override
    public Service lookupService(String appId, String serviceId, String version) throws ProcessorException {
        // A registry access failure is only logged with a masked trace and leaves app null, so it
        // is reported as 10101, application not found.
        IKonyAppRegistryRead registry = IKonyAppRegistryRead.InstanceManager.getInstance();
        Application app = null;
        try {
            app = registry.getApplication (new AppVersion(appId, version));
        } catch (AppRegistryException ex) {
            MiddlewareUtils.maskTrace("Cannot Access Registry", ex);
        }
        if (app != null) {
            ApplicationMetadata appMetadata = ApplicationHelper.getAppMetadata(app);
            Service service = ServiceConnectorUtil.getService(serviceId, null, app, appMetadata);
            // The application exists but has no service with this id, which gives error code
            // 10102.
            if (service == null){
                LOGGER.error("Error MW10102: Service does not exist for the specified serviceID.");
                throw new ProcessorException(this.processorName_, "10102", "Service does not exist for the specified serviceID." );
            }
            return service;
        } else {
            LOGGER.error("Error MW10101: Application does not exist for the specified appID. ");
            throw new ProcessorException(this.processorName_, "10101", "Application does not exist for the specified appID." );
        }
    }
}
