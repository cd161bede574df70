/*
 * Runs middleware services by handing each request to a connector chosen by the service type,
 * either synchronously or asynchronously, then post-processes the result. On the synchronous path,
 * invokeService gets a cached connector, executes it and passes the Result to handleResult.
 * handleResult stores the result on the request, keeps the session cache id in step, moves output
 * params that target the session into the session, and logs the payload. On the asynchronous path,
 * execute looks up the service, and invokeServiceAsyncContext builds an adapter context and calls
 * executeAsync, sending every failure to the parent handler instead of throwing it. Connectors are
 * created lazily in pairs, cached in connectors_ and asyncConnectors_, and gain or lose trace
 * observers through updateConfiguration.
 */
package com.solvavo.middleware.services;

import com.wellato.adapter.event.DataAdapterEventNotifier;
import com.solvavo.middleware.classloader.MiddlewareClassloaderFactory;
import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.config.Context;
import com.solvavo.middleware.config.DatasourcePayloadLogger;
import com.solvavo.middleware.config.Observer;
import com.solvavo.middleware.connectors.AsyncConnector;
import com.solvavo.middleware.connectors.Connector;
import com.solvavo.middleware.connectors.WrapperAsyncConnector;
import com.solvavo.middleware.controller.AsyncHandler;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.convertions.ResultToJSON;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.datasourcelogs.LogDataSourceData;
import com.solvavo.middleware.datasourcelogs.ServiceExecutionObserver;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.ConnectorInitializationException;
import com.solvavo.middleware.exceptions.MBaaSException;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.ProcessorException;
import com.solvavo.middleware.factory.KonyAppFactory;
import com.solvavo.middleware.jmx.mbeans.ActiveServiceCount;
import com.solvavo.middleware.mbaas.MiddlewareMBaasUtils;
import com.solvavo.middleware.processor.AsyncProcessor;
import com.solvavo.middleware.processor.Attribute;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class ServiceDelegate extends AbstractServiceDelegate implements AsyncProcessor, Observer {
    private static final Logger LOGGER = Logger.getLogger(ServiceDelegate.class);
    /**
     * Read once when the class loads, so log level changes made later do not switch the debug-only
     * branches on or off.
     */
    private static final boolean isDebug = LOGGER.isDebugEnabled();
    /**
     * One shared handler instance is placed in every async context this delegate builds.
     */
    private static final ServiceDelegateAsyncHandler serviceDelegateAsyncHandler = new ServiceDelegateAsyncHandler();

    @Override
    public void invokeService(Service service, DataControllerRequest request, DataControllerResponse response) throws ProcessorException {
        String serviceType = service.getServiceType();

        // Loads and caches the connector on first use, and throws ProcessorException 10103 when
        // the service type has no configuration.
        Connector connector = getConnector(serviceType);
        Result res = null;
        //instantiate the Active service count MBean if required
        String svcID=service.getId();
        ActiveServiceCount actSvcCount=null;
        try {
            // Set before execute so the connector can call back into this delegate while it runs.
            connector.setCallingProcessor(this);
            // The counter is created only when the flag is true, and the finally block decrements
            // only when that object exists, so a disabled flag skips both steps.
            if (ConfigUtility.getBoolean("mbeans.instantiation", false))
                actSvcCount = new ActiveServiceCount(svcID);
            // The returned service may differ from the argument, and it is this returned object
            // that the connector and handleResult receive.
            service = MiddlewareMBaasUtils.validateIdentityProviderChanges(service, request.getHeaderMap(), request);
            res = connector.execute(service, request, response);
        } catch (MBaaSException ce) {
            // Each connector-side exception is logged with the service id and rewrapped as a
            // ProcessorException that keeps its error code and message.
            MiddlewareUtils.maskTrace(ce.getMessage() + " for service " + svcID, ce);
            throw new ProcessorException(processorName_, ce.getErrorCode(), ce.getHttpStatusCode(), ce.getMessage(), ce);
        } catch (ConnectorInitializationException ce) {
            MiddlewareUtils.maskTrace(ce.getMessage() + " for service " + svcID, ce);
            // Unlike the other two branches, no HTTP status code is passed on here.
            throw new ProcessorException(processorName_, ce.getErrorCode(), ce.getMessage(), ce);
        } catch (ConnectorException ce) {
            MiddlewareUtils.maskTrace(ce.getMessage() + " for service " + svcID, ce);
            throw new ProcessorException(processorName_, ce.getErrorCode(), ce.getHttpStatusCode(), ce.getMessage(), ce);
        } finally { //decrement in finally block
            // The flag is read again here, so the decrement runs only if the flag is still true,
            // on success and on every exception path alike.
            if (ConfigUtility.getBoolean("mbeans.instantiation", false) && actSvcCount != null)
                actSvcCount.decrementServiceCount(svcID);
        }
        // Runs outside the try, so its ProcessorExceptions reach the caller unwrapped and only
        // after the counter has been decremented.
        handleResult(service, request, res, svcID);
    }

    private void invokeServiceAsyncContext(Service service, DataControllerRequest request, DataControllerResponse response, Context parentContext) {
        String serviceType = service.getServiceType();
        // The adapter's own Context type, separate from the config Context that carries the
        // caller's state.
        com.wellato.adapter.model.Context context = new com.wellato.adapter.model.Context();
        // Fetched before the try so both error branches can report to the caller's handler.
        AsyncHandler parentAsyncHandler = (AsyncHandler) parentContext.get("handler");
        try {
            AsyncConnector connector = getAsyncConnector(serviceType);
            connector.setServiceDelegate(this);
            Service changedService = MiddlewareMBaasUtils.validateIdentityProviderChanges(service, request.getHeaderMap(), request);
            ServiceMetadata serviceMetadata = MiddlewareUtils.getServiceMetadata(changedService);
            // These keys are what the async connector and the shared handler read back, including
            // parentContext to resume the caller's chain.
            context.put("parentContext", parentContext);
            context.put("serviceDelegate", this);
            context.put("serviceMetadata", serviceMetadata);
            context.put("request", request);
            context.put("response", response);
            context.put("handler", serviceDelegateAsyncHandler);
            // The config map is built from the validated service's metadata, not from the original
            // service argument.
            connector.executeAsync(serviceMetadata, request, response, context, MiddlewareUtils.populateConfigMap(serviceMetadata.getService(), serviceMetadata));
        } catch (MBaaSException exception) {
            // Errors are reported through the parent handler instead of being thrown, so this
            // method returns normally either way.
            parentAsyncHandler.onError(request, response, new ProcessorException(processorName_, exception.getErrorCode(), exception.getHttpStatusCode(), exception.getMessage(), exception), parentContext);
        } catch (ProcessorException exception) {
            parentAsyncHandler.onError(request, response, exception, parentContext);
        }
    }

    @Override
    public void execute(DataControllerRequest request, DataControllerResponse response, Context parentContext) {
        try {
            Service service = validateRequestAndLookupService(request);
            invokeServiceAsyncContext(service, request, response, parentContext);
        } catch (ProcessorException e) {
            ((AsyncHandler) parentContext.get("handler")).onError(request, response, e, parentContext);
        }
    }

    /**
     * Package-private post-processing step for synchronous results; it needs a non-null Result.
     */
    void handleResult(Service service, DataControllerRequest request, Result res, String svcID) throws ProcessorException {
        // A null result is an error (code 10106), not an empty response.
        if (res == null) {
            LOGGER.error("Results fetched by connector is null for service " + svcID);
            throw new ProcessorException(processorName_, "10106", "Results fetched by connector is null for service " + svcID);
        }
        // Stored on the request before any session work, so the attribute is set even if a later
        // step throws.
        request.setAttribute("results", res);
        // Passing false does not create a session, so session can be null and every session step
        // below checks it.
        Session session = request.getSession(false);
        // Cache-id handling runs only when an environment exists, memcache is on and a session
        // already exists.
        if (EnvironmentFactory.getEnvironment() != null && EnvironmentFactory.getEnvironment().isMemCacheEnabled() && session != null) {
            // For example, channel "rc" with svcID "Logout" or "SIGNOFF" invalidates the session
            // and skips the cache-id steps.
            if ("rc".equals(request.getParameter("channel")) && ("logout".equalsIgnoreCase(svcID) || "signoff".equalsIgnoreCase(svcID))) {
                LOGGER.debug("ServiceID: " + svcID + " invalidating the session");
                session.invalidate();
                LOGGER.debug("Successfuully invalidating the session");
            } else {
                HttpServletRequest originalRequest = (HttpServletRequest) request.getOriginalRequest();
                String sessionId = originalRequest != null ? (String) originalRequest.getAttribute("SESSIONID") : null;
                // A stored SESSIONID that differs from the live session id means the session was
                // re-created. Example: the attribute holds "A" and the session id is "B", so the
                // cache is rebuilt and the attribute becomes "B".
                if (sessionId != null && !session.getId().equals(sessionId)) {
                    LOGGER.debug("Session has been re-created, regenerating the cache-id");
                    if (originalRequest != null) {
                        try {
                            // Locks the servlet request so the cache rebuild and the attribute
                            // update happen together for that request.
                            synchronized (originalRequest) {
                                KonyAppFactory.getSessionManagerInstance().recreateCache(originalRequest);
                                originalRequest.setAttribute("SESSIONID", session.getId());
                            }
                        } catch (Exception e) {
                            // A failed rebuild is only logged, and result processing continues.
                            LOGGER.error("Error while re-creating the cache of service " + svcID);
                        }
                    }
                }

                if (originalRequest != null) {
                    Object obj = originalRequest.getAttribute("cacheid");

                    // The cache id is masked in debug output when "cacheid" is in the validation
                    // key list, and logged plain otherwise.
                    if (isDebug && MiddlewareValidationListener.getKeyList().contains("cacheid")) {
                        LOGGER.debug("Cache ID Provided by the invoking client is " + MiddlewareUtils.maskString(String.valueOf(obj)));
                    } else if (isDebug) {
                        LOGGER.debug("Cache ID Provided by the invoking client is " + String.valueOf(obj));
                    }

                    // Defaults to false when the attribute is absent, so the cache id is then
                    // returned in the result body.
                    boolean isCookieSupported = originalRequest.getAttribute("isCookieSupported") != null ? ((Boolean) originalRequest.getAttribute("isCookieSupported")).booleanValue() : false;
                    if (!isCookieSupported && obj != null) {
                        // The attribute is cast to String, so it must hold a String when present.
                        res.addParam(new Param("cacheid", (String) obj, "string"));
                    }
                }
            }
        }


        // Pass-through services skip output-param mapping and payload logging and return the
        // result as the connector produced it.
        if (!MiddlewareUtils.isResponsePassThrough(service)) {

            List<com.solvavo.middleware.registry.vo.Param> osparams = service.getServiceOutput().getParams();
            List<Param> removeList = new ArrayList<Param>();

            for (int i = 0; i < osparams.size(); i++) {
                com.solvavo.middleware.registry.vo.Param param = osparams.get(i);
                String name = param.getName();
                String target = param.getTarget();
                // Only output params whose target is "session" are moved. Any other target leaves
                // the param in the result.
                if ("session".equals(target)) {
                    if (session != null) {
                        // Every result param whose name matches is copied, so duplicates with the
                        // same name all go to the session and are all removed.
                        for (Param pr : res.getAllParams()) {
                            if (pr != null && name.equals(pr.getName())) {
                                if (isDebug) {
                                    LOGGER.debug("Checking param name with p.exclude " + pr.getName() + " is " + MiddlewareValidationListener.getKeyList().contains(pr.getName()));
                                    if(MiddlewareValidationListener.getKeyList().contains(pr.getName())) //No i18n Required
                                        LOGGER.debug("Setting the session attribute : " + pr.getName() + " value: " + MiddlewareUtils.maskString(pr.getValue()));
                                    else
                                        LOGGER.debug("Setting the session attribute : " + pr.getName() + " value: " + pr.getValue());
                                }
                                session.setAttribute(pr.getName(), pr.getValue());
                                removeList.add(pr);
                            }
                        }
                    } else {
                        LOGGER.error("Error 6000: Session deosn't exist where as source is mentioned as session for the param " + target);

                        // Note that the service type, not processorName_, is used as the processor
                        // name for this 6000 error.
                        throw new ProcessorException(service.getServiceType(), "6000", "Session deosnt exist where as source is mentioned as session for service " + svcID);
                    }
                }
            }
            // Removal waits until the loops have finished, so getAllParams is not changed while it
            // is being iterated.
            if (!removeList.isEmpty()) {
                LOGGER.debug("Removing the parameters which are part of the session from the result object and retaining them in session");

                for (int i = 0; i < removeList.size(); i++) {
                    res.removeParam(removeList.get(i));
                }
            }

            String resString = null;
            // Conversion runs when the payload logger is enabled or debug is on. A conversion
            // failure is only logged at debug level and never fails the request.
            if (DatasourcePayloadLogger.isEnabled() || isDebug) {
            	try {
            		resString = ResultToJSON.debugConvert(res);
            		LOGGER.debug("Service response : " + resString);
                DatasourcePayloadLogger.log("Datasource Payload response for Service : %s", service.getId());
                DatasourcePayloadLogger.log("Datasource Payload response : %s", resString);
            	} catch (Exception je) {
            		LOGGER.debug("Error in Result Object Conversion to Json : ", je);//No i18n Required
            	}
            }
        }

    }

    /**
     * lookup the connector in the configuration
     */
    @Override
    public Connector getConnector(String serviceType) throws ProcessorException {

        // If loadConnector returns normally, the entry was either already cached or has just been
        // stored.
        loadConnector(serviceType);

        return connectors_.get(serviceType);
    }

    public AsyncConnector getAsyncConnector(String serviceType) throws ProcessorException {

        // The async connector is created in the same step as the sync one, under the same cache
        // check.
        loadConnector(serviceType);

        return asyncConnectors_.get(serviceType);
    }

    /**
     * Creates and caches the sync and async connector pair for a service type, and throws
     * ProcessorException when configuration or instantiation fails.
     */
    private void loadConnector(String serviceType) throws ProcessorException {

        // The lock on connectors_ covers both the check and the creation, and both maps are
        // written inside it, so a type gets exactly one pair even when threads race.
        synchronized (connectors_) {
            // Only presence in connectors_ is checked, and asyncConnectors_ is filled alongside
            // it.
            Connector connector = connectors_.get(serviceType);

            if (connector == null) {
                Attribute attr = config_.getParameter(serviceType);
                // Example: type "soap" looks up "async-soap". When that key is absent, the sync
                // connector is wrapped in a WrapperAsyncConnector.
                Attribute asyncAttr = config_.getParameter("async-" + serviceType);

                if (attr == null) {
                    LOGGER.error("Error: serviceType configuration " + serviceType + " is missing or wrong");
                    throw new ProcessorException(processorName_, "10103", "Error: serviceType configuration is missing or wrong. Please look at possible serviceTypes");
                } else {
                    String className = (String) attr.value_;
                    String asyncClassName = asyncAttr != null ? (String) asyncAttr.value_ : null;
                    AsyncConnector asyncConnector;
                    try {
                        connector = (Connector) MiddlewareClassloaderFactory.getClassLoaderManager().getInstance(className);
                        asyncConnector = asyncClassName != null ? (AsyncConnector) MiddlewareClassloaderFactory.getClassLoaderManager().getInstance(asyncClassName) : new WrapperAsyncConnector(connector);
                        // Trace observers are attached here only if tracing is on at load time;
                        // later changes go through updateConfiguration.
                        if(LogDataSourceData.isTraceEnabled()) {
                            doServiceExecutionObserverRegister(connector);
                            doServiceExecutionObserverRegister(asyncConnector);
                        }

                    } catch (MiddlewareException ex) {
                        LOGGER.error("Error MW10105: Error in Instantiating the connector class for service type " + serviceType);
                        throw new ProcessorException(processorName_, "10105", "Error in Instantiating the connector class");
                    } catch (Error ex) {
                        LOGGER.error("Error MW10104: Error in Loading / Instantiating the connector class for service type " + serviceType, ex);
                        throw new ProcessorException(processorName_, "10104", "Error in Loading / Instantiating the connector class for service type");
                    }

                    // A null instance is not cached, so the next call for this type tries to load
                    // it again.
                    if (connector != null) {
                        connectors_.put(serviceType, connector);
                        asyncConnectors_.put(serviceType, asyncConnector);
                    } else {
                        LOGGER.error("Error MW10104 Error in loading the connector class for service type " + serviceType);
                        throw new ProcessorException(processorName_, "10104", "Error in loading the connector class");
                    }
                }
            }
        }
    }


    private void doServiceExecutionObserverRegister(final Object connector) {
        // Only connectors that implement DataAdapterEventNotifier get an observer; all others are
        // skipped without a log entry.
        if(connector instanceof DataAdapterEventNotifier) {
            ((DataAdapterEventNotifier) connector).register(new ServiceExecutionObserver());
            LOGGER.trace("added ServiceExecutionObserver for logs");
        }
    }

    private void doServiceExecutionObserverUnRegister(final Object connector) {
        // Same type check as registration; connectors without the notifier interface are left
        // untouched.
        if(connector instanceof DataAdapterEventNotifier) {
            ((DataAdapterEventNotifier) connector).unregister(new ServiceExecutionObserver());
            LOGGER.trace("added ServiceExecutionObserver for logs");
        }
    }

    @Override
    public void updateConfiguration(Map<String, Object> updatedMap) {
        // Reacts only when the trace-level key is present. "ON" in any letter case registers
        // observers on every cached connector, and any other value unregisters them.
        if (updatedMap.containsKey("KONY_SERVER_TRACELOGS_LEVEL")){
            String traceLogLevel = (String) updatedMap.get("KONY_SERVER_TRACELOGS_LEVEL");
            if("ON".equalsIgnoreCase(traceLogLevel)) {
                for(Map.Entry<String, Connector> entry : connectors_.entrySet()){
                    doServiceExecutionObserverRegister(entry.getValue());
                }
                for(Map.Entry<String, AsyncConnector> entry : asyncConnectors_.entrySet()){
                    doServiceExecutionObserverRegister(entry.getValue());
                }
            } else {
                for(Map.Entry<String, Connector> entry : connectors_.entrySet()){
                    doServiceExecutionObserverUnRegister(entry.getValue());
                }
                for(Map.Entry<String, AsyncConnector> entry : asyncConnectors_.entrySet()){
                    doServiceExecutionObserverUnRegister(entry.getValue());
                }
            }
        }
    }

}
