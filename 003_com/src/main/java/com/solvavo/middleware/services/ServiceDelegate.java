/*
 * Routes a data-controller request to a connector chosen for the requested service, either
 * synchronously or through an async context. Each execute path first puts a no-op observer
 * registration on the request. It then reads appID, serviceID and the API version and resolves the
 * Service from the app cache. The connector is created once per lookup key from a class name in
 * the processor configuration and kept in a per-instance map. The synchronous path stores the
 * connector's result on the request as "results", updates distributed-session cache state, moves
 * session-targeted output params into the session and logs the payload. The async path reports
 * failures to the parent handler instead of throwing. initConfig must run before any connector is
 * loaded, because loadConnector reads config.
 */
package com.solvavo.middleware.services;

import com.wellato.adapter.DataAdapterFactory;
import com.wellato.adapter.event.DataAdapterEventNotifier;
import com.wellato.adapter.model.Context;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.cache.CacheUtils;
import com.solvavo.middleware.classloader.MiddlewareClassloaderFactory;
import com.solvavo.middleware.common.BaseSessionManager;
import com.solvavo.middleware.config.DatasourcePayloadLogger;
import com.solvavo.middleware.connectors.AsyncConnector;
import com.solvavo.middleware.connectors.Connector;
import com.solvavo.middleware.connectors.ConnectorObserver;
import com.solvavo.middleware.connectors.ServiceEventsMetadata;
import com.solvavo.middleware.connectors.WrapperAsyncConnector;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterConnector;
import com.solvavo.middleware.controller.AsyncHandler;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.dataobject.ResultToJSON;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.MBaaSException;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.exceptions.ProcessorException;
import com.solvavo.middleware.metrics.MetricsUtils;
import com.solvavo.middleware.processor.AsyncProcessor;
import com.solvavo.middleware.processor.Attribute;
import com.solvavo.middleware.processor.Configuration;
import com.solvavo.middleware.processor.Processor;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.impl.KonyAppCache;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.Param;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.utilities.ConfigMapUtils;
import com.solvavo.middleware.utilities.IdentityUtils;
import com.solvavo.middleware.utilities.MaskUtils;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.solvavo.middleware.utilities.RequestUtils;
import com.solvavo.middleware.utilities.ServiceUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServiceDelegate implements Processor, AsyncProcessor {

    private static final Logger LOGGER = LogManager.getLogger(ServiceDelegate.class);

    /**
     * One stateless handler is shared by every instance and placed into each async Context under
     * "handler".
     */
    private static final ServiceDelegateAsyncHandler HANDLER = new ServiceDelegateAsyncHandler();
    
    /**
     * Keyed by getLookupKey, so a plain service type and its "sdo-" variant hold separate
     * connectors; only the synchronized loadConnector reads or writes it.
     */
    private final Map<String, ConnectorInfo> connectors = new HashMap<>();

    private boolean initialized;
    private String processorName;
    private Configuration config;

    @Override
    public void initConfig(String processorName, Configuration config) {

        // Only the first call takes effect; a later call with another name or configuration is
        // silently ignored.
        if(!initialized) {
            this.processorName = processorName;
            this.config = config;
            initialized = true;
        }

    }

    @Override
    public void execute(DataControllerRequest request, DataControllerResponse response) throws ProcessorException {

        // The observer registration is placed before the lookup, so it is already on the request
        // when the connector runs.
        prepareEventsBehaviour(request);

        Service service = validateRequestAndLookupService(request);
        
        invokeService(service, request, response);
    }

    /**
     * Never throws a ProcessorException to the caller: a validation or lookup failure goes to the
     * parent AsyncHandler's onError with the parent context.
     */
    @Override
    public void execute(DataControllerRequest request, DataControllerResponse response, Context parentContext) {
        try {
            prepareEventsBehaviour(request);
            Service service = validateRequestAndLookupService(request);
            invokeServiceAsyncContext(service, request, response, parentContext);
        } catch (ProcessorException exception) {
            // Assumes the handler stored in the parent context is an AsyncHandler; any other
            // handler type fails this cast.
            AsyncHandler parentAsyncHandler = (AsyncHandler) parentContext.getHandler();
            parentAsyncHandler.onError(request, response, exception, parentContext);
        }
    }
    
    /**
     * Skips request validation and observer registration and uses the given service directly; on
     * success it returns the result that handleResult stored under "results".
     */
    public Result execute(Service service, DataControllerRequest request, DataControllerResponse response)
            throws ProcessorException {
        invokeService(service, request, response);
        return (Result) request.getAttribute("results");
    }

    /**
     * The service's "adaptertype" config param, together with its service type, selects the cached
     * connector, creating it on first use.
     */
    public Connector getConnector(Service service) throws ProcessorException {
        String adapterType = ServiceUtils.getServiceMetadata(service)
                                .getServiceConfigParamByParamName("adaptertype");
        return loadConnector(service.getServiceType(), adapterType).getConnector();
    }

    /**
     * A null result is rejected with PROCESSOR_RESULT_IS_NULL carrying the service id; otherwise
     * the result is stored on the request before any session handling.
     */
    void handleResult(Service service, DataControllerRequest request, Result result) throws ProcessorException {
        if(result == null) {
            throw new ProcessorException(Opstatus.PROCESSOR_RESULT_IS_NULL, new Object[] { service.getId() });
        } else {
            request.setAttribute("results", result);
            Session session = request.getSession(false);
            // Session cache work runs only when a session already exists, an environment is set
            // and sessions are distributed.
            if(session != null && EnvironmentFactory.getEnvironment() != null && CacheUtils.isSesionDistributed()) {
                LOGGER.debug("Session is distributed");
                // On the "rc" channel, services with the id logout or signoff (compared
                // case-insensitively) invalidate the session instead of updating the cache.
                if("rc".equals(request.getParameter("channel"))
                        && ("logout".equalsIgnoreCase(service.getId()) || "signoff".equalsIgnoreCase(service.getId()))) {
                    LOGGER.debug("ServiceID: {} invalidating the session", service.getId());
                    session.invalidate();
                    LOGGER.debug("Successfuully invalidating the session");
                } else {
                    manageSessionInCache(service, session, request, result);

                }
            }

            // Pass-through services keep their result untouched: no params are moved into the
            // session and no payload is logged.
            if(!ServiceUtils.isResponsePassThrough(service)) {
                copyParams(service, session, result);
                logResponse(service.getId(), result);

            }
        }
    }

    /**
     * Synchronized on the instance so two concurrent first calls for one key cannot both create a
     * connector. The configuration entry named by the lookup key gives the connector class; a
     * missing entry raises PROCESSOR_SERVICE_TYPE_INVALID.
     */
    synchronized ConnectorInfo loadConnector(String serviceType, String adapterType) throws ProcessorException {

        String lookupKey = getLookupKey(serviceType, adapterType);
        
        if(!connectors.containsKey(lookupKey)) {
            Attribute attr = config.getParameter(lookupKey);
            if(attr == null) {
                throw new ProcessorException(Opstatus.PROCESSOR_SERVICE_TYPE_INVALID, new Object[0]);
            } else {
                String className = attr.getValue();
                Connector connector = createConnector(className);
                // A DataAdapterConnector supplies its own async connector; any other connector is
                // wrapped so both paths share one instance.
                AsyncConnector asyncConnector = (connector instanceof DataAdapterConnector) ? 
                        ((DataAdapterConnector)connector).getAsyncConnector() : new WrapperAsyncConnector(connector);
                // If createConnector throws, nothing is put in the map, so the next call tries the
                // load again.
                connectors.put(lookupKey, new ConnectorInfo(connector, asyncConnector));
            }
        }
        
        return connectors.get(lookupKey);
    }

    /**
     * For each output param whose target is "session", moves the result param of the same name
     * into the session and removes it from the result, so it does not reach the client. A missing
     * session throws CONNECTOR_SESSION_NOT_EXIST, but only when such a param exists; a result
     * lacking the named param is skipped.
     */
    private void copyParams(Service service, Session session, Result result) throws ProcessorException {
        Iterator<Param> osp = service.getServiceOutput().getParams().iterator();
        while (osp.hasNext()) {
            Param osParam = osp.next();
            String name = osParam.getName();
            String target = osParam.getTarget();
            if("session".equals(target)) {
                if(session == null) {
                    throw new ProcessorException(Opstatus.CONNECTOR_SESSION_NOT_EXIST, new Object[]{service.getId()});
                }
                com.solvavo.middleware.dataobject.Param resParam = result.getParamByName(name);
                if (resParam != null) {
                    MaskUtils.logDebugWithMasking("Setting the session attribute", resParam.getName(), resParam.getValue());
                    session.setAttribute(resParam.getName(), resParam.getValue());
                    result.removeParam(resParam);
                }
            }
        }
    }

    private AsyncConnector getAsyncConnector(String serviceType, String adapterType) throws ProcessorException {
       return loadConnector(serviceType, adapterType).getAsyncConnector();
    }
    
    /**
     * The connector is told its calling processor before it executes. Identity provider checks may
     * replace the service, and the replaced one is passed to both the connector and handleResult.
     * MBaaSException and ConnectorException become a ProcessorException that keeps their opstatus,
     * HTTP status and message.
     */
    private void invokeService(Service service, DataControllerRequest request, DataControllerResponse response)
            throws ProcessorException {
        try {
            Connector connector = getConnector(service);
            connector.setCallingProcessor(this);
            service = IdentityUtils.validateIdentityProviderChanges(service, request.getHeaderMap(), request);
            Result res = connector.execute(service, request, response);
            handleResult(service, request, res);
            return;
        } catch (MBaaSException | ConnectorException e) {
            throw new ProcessorException(((MiddlewareException) e).getOpstatusCode(),
                    ((MiddlewareException) e).getHttpStatusCode(), ((MiddlewareException) e).getMessage(), e);
        }
    }
    
    /**
     * The service type comes from the service as passed in, before identity provider changes. The
     * adapter type comes from the populated config map; an absent value becomes the text "null"
     * via String.valueOf. The Context entries give HANDLER and the async connector access to the
     * parent context, this delegate, metadata, request and response.
     */
    private void invokeServiceAsyncContext(Service service, DataControllerRequest request,
            DataControllerResponse response, Context parentContext) {
        String serviceType = service.getServiceType();
        Context context = new Context();
        AsyncHandler parentAsyncHandler = (AsyncHandler) parentContext.getHandler();
        try {
            Service changedService = IdentityUtils.validateIdentityProviderChanges(service, request.getHeaderMap(), request);
            ServiceMetadata serviceMetadata = ServiceUtils.getServiceMetadata(changedService);
            context.put("parentContext", parentContext);
            context.put("serviceDelegate", this);
            context.put("serviceMetadata", serviceMetadata);
            context.put("request", request);
            context.put("response", response);
            context.put("handler", HANDLER);
            Map<String, Object> configMap = ConfigMapUtils.populateConfigMap(serviceMetadata.getService(),
                    serviceMetadata);
            AsyncConnector connector = getAsyncConnector(serviceType, 
                    String.valueOf(configMap.get("adaptertype")));
            connector.setServiceDelegate(this);
            connector.executeAsync(serviceMetadata, request, response, context, configMap);
        } catch (MBaaSException exception) {
            parentAsyncHandler.onError(request, response, new ProcessorException(exception.getOpstatusCode(),
                    exception.getHttpStatusCode(), exception.getMessage(), exception), parentContext);
        } catch (ProcessorException exception) {
            parentAsyncHandler.onError(request, response, exception, parentContext);
        }
    }

    /**
     * A SESSIONID on the servlet request that differs from the current session id means the
     * session was recreated during the call. The cache is then recreated and the new id recorded,
     * under the request's lock so threads sharing that request do this one at a time. A failure is
     * logged and not rethrown.
     */
    private void manageSessionInCache(Service service, Session session, DataControllerRequest request, Result result) {
        HttpServletRequest originalRequest = (HttpServletRequest) request.getOriginalRequest();
        String sessionId = (originalRequest != null) ? (String) originalRequest.getAttribute("SESSIONID") : null;
        // sessionId is non-null only when originalRequest is non-null, so the synchronized block
        // never locks on null.
        if(sessionId != null && !session.getId().equals(sessionId)) {
            LOGGER.debug("Session has been re-created, regenerating the cache-id");
            try {
                synchronized (originalRequest) {
                    BaseSessionManager.getSessionManager().recreateCache(originalRequest);
                    originalRequest.setAttribute("SESSIONID", session.getId());
                }
            } catch (Exception e) {
                LOGGER.error("Error while re-creating the cache of service {}", service.getId());
            }
        }

        if(originalRequest != null) {
            Object obj = originalRequest.getAttribute("cacheid");
            MaskUtils.logDebugWithMasking("Cache ID Provided by the invoking client", "cacheid", String.valueOf(obj));
            // An absent isCookieSupported attribute counts as false.
            boolean isCookieSupported = (originalRequest.getAttribute("isCookieSupported") != null)
                    && ((Boolean) originalRequest.getAttribute("isCookieSupported")).booleanValue();
            // Without cookie support the client-provided cacheid is added to the result so the
            // client receives it in the response.
            if(!isCookieSupported && obj != null) {
                result.addStringParam("cacheid", (String) obj);
            }
        }
    }

    /**
     * The stored function ignores both arguments and returns a Consumer that does nothing, so any
     * code reading "ObserverRegistration" registers no observer.
     */
    private void prepareEventsBehaviour(DataControllerRequest request) {
        BiFunction<ConnectorObserver, DataAdapterEventNotifier, Consumer<ServiceEventsMetadata>> registerObserver = 
                (invokingConnectorObserver, connector) -> eventsMetadataObject -> {};
        RequestUtils.setAttribute(request, "ObserverRegistration", registerObserver);
    }
    
    /**
     * The header API version is recorded as "rver"; if blank, the app's runtime version from the
     * cache replaces it, and the final value is recorded as "svcver". appID is checked before
     * serviceID, so a request missing both fails with PROCESSOR_APPID_MISSING.
     */
    private Service validateRequestAndLookupService(DataControllerRequest request) throws ProcessorException {
        LOGGER.debug("Processor Name: {}", processorName);
        String serviceID = request.getParameter("serviceID");
        String appID = request.getParameter("appID");
        String apiVersion = request.getHeader("X-Kony-API-Version");
        MetricsUtils.addParamToMetricsBean(request, "rver", apiVersion);
        // The app cache is read from this attribute; the singleton is the fallback for the
        // synchronous and the asynchronous execute alike.
        if(request.getAttribute("appregistry_Cache") == null) {
            request.setAttribute("appregistry_Cache", KonyAppCache.getInstance());
        }
        AppCache appCache = (AppCache) request.getAttribute("appregistry_Cache");

        if(StringUtils.isBlank(apiVersion)) {
            apiVersion = MiddlewareUtils.getRuntimeVersion(appCache, appID);
        }
        MetricsUtils.addParamToMetricsBean(request, "svcver", apiVersion);
        LOGGER.debug("Service ID: {}, App ID: {}", serviceID, appID);

        if(StringUtils.isBlank(appID)) {
            throw new ProcessorException(Opstatus.PROCESSOR_APPID_MISSING, new Object[0]);
        } else if(StringUtils.isBlank(serviceID)) {
            throw new ProcessorException(Opstatus.PROCESSOR_SERVICEID_MISSING, new Object[0]);
        } else {
            ApplicationMetadata appMetadata = (ApplicationMetadata) appCache.getAppMetadata(new AppVersion(appID, apiVersion));
            // An unknown app version or serviceID is rejected here, so no null service is
            // returned.
            if(appMetadata == null) {
                throw new ProcessorException(Opstatus.APP_REG_APP_VERSION_NOT_FOUND, new Object[0]);
            }
            Service service = appMetadata.getService(serviceID);
            if(service == null) {
                throw new ProcessorException(Opstatus.CONNECTOR_SERVICE_NOT_EXIST, new Object[]{serviceID});
            }
            return service;
        }
    }

    /**
     * Any exception from the class loader manager, including a failed cast to Connector, becomes
     * PROCESSOR_LOADING_CONNECTOR_FAILED naming the class.
     */
    private static Connector createConnector(String className) throws ProcessorException {
        try {
            return (Connector) MiddlewareClassloaderFactory.getClassLoaderManager().getInstance(className);
        } catch (Exception ex) {
            throw new ProcessorException(ex, Opstatus.PROCESSOR_LOADING_CONNECTOR_FAILED, new Object[] { className });
        }
    }
    
    /**
     * The service type is compared case-insensitively but kept as given. For example,
     * "DataAdapterConnector" with the integration-service adapter type gives
     * "sdo-DataAdapterConnector", while any other pair gives the bare service type.
     */
    private static String getLookupKey(String serviceType, String adapterType) {
        boolean isSdo = "dataAdapterConnector".equalsIgnoreCase(serviceType)
                && DataAdapterFactory.DataAdapterType.KONY_INTEGRATION_SERVICE.nameEquals(adapterType);
        return (isSdo)? "sdo-" + serviceType : serviceType;
    }

    /**
     * The result is converted to JSON only when payload logging or debug logging is on. A
     * conversion failure is logged at debug and swallowed, so logging never changes the response.
     */
    private static void logResponse(String serviceId, Result result) {
        if(DatasourcePayloadLogger.isEnabled() || LOGGER.isDebugEnabled()) {
            try {
                String resultStr = ResultToJSON.debugConvert(result);
                LOGGER.debug("Service response : {}", resultStr);
                DatasourcePayloadLogger.log("Datasource Payload response for Service : %s", serviceId);
                DatasourcePayloadLogger.log("Datasource Payload response : %s", resultStr);
            } catch (Exception ex) {
                LOGGER.debug("Error in Result to Json conversion", ex);
            }
        }
    }
    /**
     * Pairs the synchronous connector with its async counterpart so both paths reuse one created
     * instance per lookup key.
     */
    static class ConnectorInfo {

        private final Connector connector;
        private final AsyncConnector asyncConnector;

        ConnectorInfo(Connector connector, AsyncConnector asyncConnector) {
            this.connector = connector;
            this.asyncConnector = asyncConnector;
        }

        public AsyncConnector getAsyncConnector() {
            return asyncConnector;
        }

        public Connector getConnector() {
            return connector;
        }
    }

}
