/*
 * Runs a registered service for one request, either synchronously or through an async connector.
 * The request supplies serviceID and appID, and an API version header or the app's runtime
 * version. These resolve the Service from the app cache's application metadata. A connector is
 * picked by a key built from the service type and adapter type, created on first use from the
 * class name in the processor configuration, and kept in the instance map with a matching async
 * connector. On the synchronous path the Result is stored under the request attribute "results",
 * session-targeted outputs go into the session, and distributed-session cache ids are maintained.
 * On the async path a Context is handed to the async connector, and failures go to the parent
 * context's handler. initConfig has to run before any execute, because loadConnector reads config.
 */
package com.solvavo.middleware.services;

import com.wellato.adapter.DataAdapterFactory;
import com.wellato.adapter.event.DataAdapterEventNotifier;
import com.wellato.adapter.model.Context;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.temenos.Tracer;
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
import com.solvavo.middleware.exceptions.ConnectorInitializationException;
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
import com.temenos.tracer.TemnSpan;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * This class is used to execute services.
 */
public class ServiceDelegate implements Processor, AsyncProcessor {

    private static final Logger LOGGER = Logger.getLogger(ServiceDelegate.class);
    /**
     * One stateless handler shared by every instance and placed into each async Context under
     * "handler".
     */
    private static final ServiceDelegateAsyncHandler HANDLER = new ServiceDelegateAsyncHandler();
    /**
     * Keyed by getLookupKey's result, such as "sdo-dataAdapterConnector" or the bare service type;
     * filled lazily and only accessed inside the synchronized loadConnector.
     */
    private final Map<String, ConnectorInfo> connectors = new HashMap<>();

    /**
     * Makes initConfig one-shot, so the processor name and configuration are fixed by the first
     * call.
     */
    private boolean initialized;
    private String processorName;
    private Configuration config;

    @Override
    public void initConfig(String processorNameInput, Configuration configuration) {
        // Later calls are silently ignored, even with a different configuration; connectors
        // already cached are never rebuilt from new settings.
        if (!initialized) {
            this.processorName = processorNameInput;
            this.config = configuration;
            this.initialized = true;
        }
    }

    @Override
    public void execute(DataControllerRequest request, DataControllerResponse response)
            throws ProcessorException {
        // The observer registration attribute is set before lookup so the connector can read it
        // during execution.
        prepareEventsBehaviour(request);
        Service service = validateRequestAndLookupService(request);
        this.invokeService(service, request, response);
    }

    @Override
    public void execute(DataControllerRequest request, DataControllerResponse response,
            Context parentContext) {

        // The span covers only validation and dispatch; the async connector may still be working
        // after it stops.
        final Optional<TemnSpan> span = Tracer.createSpan(this.getClass(),
                "execute(dcreq, dcresp, parentContext)");

        try {
            prepareEventsBehaviour(request);
            Service service = validateRequestAndLookupService(request);

            this.invokeServiceAsyncContext(service, request, response, parentContext);
        } catch (ProcessorException e) {
            AsyncHandler handler = (AsyncHandler)parentContext.getHandler();
            handler.onError(request, response, e, parentContext);
        } finally {
            Tracer.stopSpan(span);
        }
    }

    /**
     * Runs an already resolved service, with no request validation and no observer registration,
     * and returns what handleResult stored under "results".
     */
    public Result execute(Service service, DataControllerRequest request,
            DataControllerResponse response) throws ProcessorException {
        invokeService(service, request, response);
        return (Result) request.getAttribute("results");
    }

    /**
     * The adapter type comes from the service's "adaptertype" config parameter and only affects
     * the lookup key for data adapter services.
     */
    public Connector getConnector(Service service) throws ProcessorException {
        final String adapterType = ServiceUtils.getServiceMetadata(service)
                .getServiceConfigParamByParamName("adaptertype");
        return loadConnector(service.getServiceType(), adapterType).getConnector();
    }

    void handleResult(Service service, DataControllerRequest request, Result result)
            throws ProcessorException {
        // A connector returning null is an error carrying the service id, so "results" is never
        // set to null.
        if (result == null) {
            throw new ProcessorException(Opstatus.PROCESSOR_RESULT_IS_NULL, service.getId());
        }
        request.setAttribute("results", result);

        // Passing false means no session is created here; without an existing session the cache
        // and logout handling below is skipped.
        Session session = request.getSession(false);
        if (session != null && EnvironmentFactory.getEnvironment() != null
                && CacheUtils.isSesionDistributed()) {
            LOGGER.D().debugLog(Logger.T, "Session is distributed");
            // For the "rc" channel, logout or signoff (case-insensitive) invalidates the session,
            // and cache-id handling is skipped because the session is gone.
            if ("rc".equals(request.getParameter("channel")) && (
                    "logout".equalsIgnoreCase(service.getId())
                            || "signoff".equalsIgnoreCase(service.getId()))) {
                LOGGER.D().debugLog(Logger.T,"ServiceID: {} invalidating the session",
                        service.getId());
                session.invalidate();
                LOGGER.D().debugLog(Logger.T,"Successfuully invalidating the session");
            } else {
                manageSessionInCache(service, session, request, result);
            }
        }

        // Pass-through responses skip both moving session-targeted params and response logging, so
        // those values stay in the result.
        if (!ServiceUtils.isResponsePassThrough(service)) {
            copyParams(service, session, result);
            logResponse(service.getId(), result);
        }
    }

    /**
     * Synchronized so concurrent first calls for one key create a single connector; the config
     * parameter named by the key must hold the connector class name, otherwise the service type is
     * reported invalid.
     */
    synchronized ConnectorInfo loadConnector(String serviceType, String adapterType)
            throws ProcessorException {
        String lookupKey = getLookupKey(serviceType, adapterType);
        if (!connectors.containsKey(lookupKey)) {
            Attribute attr = config.getParameter(lookupKey);
            if (attr == null) {
                throw new ProcessorException(Opstatus.PROCESSOR_SERVICE_TYPE_INVALID);
            }
            final String className = attr.getValue();
            final Connector connector = createConnector(className);
            // A data adapter connector supplies its own async counterpart; any other connector is
            // wrapped so async callers can use it.
            AsyncConnector asyncConnector = (connector instanceof DataAdapterConnector)
                    ? ((DataAdapterConnector) connector).getAsyncConnector()
                    : new WrapperAsyncConnector(connector);

            connectors.put(lookupKey, new ConnectorInfo(connector, asyncConnector));
        }

        return connectors.get(lookupKey);
    }

    private void copyParams(Service service, Session session, Result result)
            throws ProcessorException {
        // Only outputs whose target is exactly "session" are handled; all others remain in the
        // result.
        for (Param osParam : service.getServiceOutput().getParams()) {
            final String name = osParam.getName();
            final String target = osParam.getTarget();

            // Output params targeted at the session are moved from the result into the session
            if ("session".equals(target)) {
                // This fails whenever a session output is declared and no session exists, even if
                // the result lacks that parameter.
                if (session == null) {
                    throw new ProcessorException(Opstatus.CONNECTOR_SESSION_NOT_EXIST,
                            service.getId());
                }
                com.solvavo.middleware.dataobject.Param resParam = result.getParamByName(name);
                if (resParam != null) {
                    MaskUtils.logDebugWithMasking("Setting the session attribute",
                            resParam.getName(), resParam.getValue());
                    session.setAttribute(resParam.getName(), resParam.getValue());
                    // Removed after copying, so the session value is not also returned to the
                    // client.
                    result.removeParam(resParam);
                }
            }
        }
    }

    private AsyncConnector getAsyncConnector(String serviceType, String adapterType)
            throws ProcessorException {
        return loadConnector(serviceType, adapterType).getAsyncConnector();
    }

    private void invokeService(Service service, DataControllerRequest request,
            DataControllerResponse response)
            throws ProcessorException {
        final Optional<TemnSpan> span = Tracer.createSpan(this.getClass(), "invokeService");

        try {
            // Connectors are shared across requests, so the calling processor is set again on
            // every invocation.
            final Connector connector = getConnector(service);
            connector.setCallingProcessor(this);
            // The identity check may return a different Service; that returned object is what the
            // connector and handleResult use.
            service = IdentityUtils
                    .validateIdentityProviderChanges(service, request.getHeaderMap(), request);
            final Result res = connector.execute(service, request, response);
            handleResult(service, request, res);
        } catch (MBaaSException | ConnectorException | ConnectorInitializationException e) {
            // These exception types are treated as MiddlewareException so that their opstatus and
            // HTTP status survive into the ProcessorException.
            throw new ProcessorException(e.getOpstatusCode(),
                    e.getHttpStatusCode(),
                    e.getMessage(), e);
        } finally {
            Tracer.stopSpan(span);
        }
    }

    private void invokeServiceAsyncContext(Service service, DataControllerRequest request,
            DataControllerResponse response, Context parentContext) {
        // Read before the identity check replaces the service, so the async connector is chosen by
        // the original service's type.
        final String serviceType = service.getServiceType();
        // A fresh Context per call carries the parent context, this delegate, metadata, request,
        // response and handler for the async connector's callbacks.
        Context context = new Context();
        AsyncHandler parentAsyncHandler = (AsyncHandler)parentContext.getHandler();

        try {
            service = IdentityUtils
                    .validateIdentityProviderChanges(service, request.getHeaderMap(), request);
            final ServiceMetadata serviceMetadata = ServiceUtils.getServiceMetadata(service);
            context.put("parentContext", parentContext);
            context.put("serviceDelegate", this);
            context.put("serviceMetadata", serviceMetadata);
            context.put("request", request);
            context.put("response", response);
            context.put("handler", HANDLER);
            Map<String, Object> configMap = ConfigMapUtils.populateConfigMap(serviceMetadata.getService(), serviceMetadata);
            // String.valueOf turns a missing "adaptertype" entry into the text "null" rather than
            // null before the key is built.
            final AsyncConnector connector = getAsyncConnector(serviceType, String.valueOf(configMap.get("adaptertype")));
            connector.setServiceDelegate(this);
            connector.executeAsync(serviceMetadata, request, response, context, configMap);
        } catch (MBaaSException exception) {
            parentAsyncHandler.onError(request, response,
                    new ProcessorException(exception.getOpstatusCode(),
                            exception.getHttpStatusCode(), exception.getMessage(), exception),
                    parentContext);
        } catch (ProcessorException exception) {
            parentAsyncHandler.onError(request, response, exception, parentContext);
        }
    }

    private void manageSessionInCache(Service service, Session session,
            DataControllerRequest request, Result result) {
        HttpServletRequest originalRequest =
                (HttpServletRequest) request.getOriginalRequest();

        // SESSIONID on the original request records the session id seen earlier; without an
        // original request it stays null and the re-creation block is skipped.
        String sessionId = originalRequest != null ? (String) originalRequest
                .getAttribute("SESSIONID") : null;

        // A differing id means the session was re-created; the cache is regenerated and SESSIONID
        // updated so this runs once per change.
        if (sessionId != null && !session.getId().equals(sessionId)) {
            LOGGER.D().debugLog(Logger.T,"Session has been re-created, regenerating the cache-id");

            try {
                // Locking on the request serialises cache re-creation and the attribute update for
                // that request object.
                synchronized (originalRequest) {
                    BaseSessionManager.getSessionManager().recreateCache(originalRequest);
                    originalRequest.setAttribute("SESSIONID", session.getId());
                }
            } catch (Exception e) {
                LOGGER.E().errorLog(Logger.T,"Error while re-creating the cache of service {}",service.getId());
            }
        }

        if (originalRequest != null) {
            Object obj = originalRequest.getAttribute("cacheid");
            MaskUtils.logDebugWithMasking("Cache ID Provided by the invoking client",
                    "cacheid", String.valueOf(obj));
            // A missing isCookieSupported attribute counts as false.
            boolean isCookieSupported =
                    originalRequest.getAttribute("isCookieSupported") != null && (boolean) originalRequest
                            .getAttribute("isCookieSupported");
            // The cache id goes back in the result only when cookies are not supported and the
            // client supplied one.
            if (!isCookieSupported && obj != null) {
                result.addStringParam("cacheid", (String) obj);
            }
        }
    }

    private void prepareEventsBehaviour(DataControllerRequest request) {
        // Observer registration is a no-op: the returned consumer ignores the events metadata
        BiFunction<ConnectorObserver, DataAdapterEventNotifier, Consumer<ServiceEventsMetadata>> registerObserver =
                (invokingConnectorObserver, connector) -> {

                    return eventsMetadataObject -> {
                    };
                };

        // Stored on the request so a connector can fetch the registration function under
        // "ObserverRegistration".
        RequestUtils.setAttribute(request, "ObserverRegistration", registerObserver);
    }

    private Service validateRequestAndLookupService(DataControllerRequest request)
            throws ProcessorException {
        LOGGER.D().debugLog(Logger.T,"Processor Name: {}", this.processorName);

        final String serviceID = request.getParameter("serviceID");
        final String appID = request.getParameter("appID");

        // The requested version is recorded as "rver"; when it is blank the app's runtime version
        // is used and recorded as "svcver", e.g. no header gives rver null and svcver equal to the
        // runtime version.
        String apiVersion = request.getHeader("X-Kony-API-Version");
        MetricsUtils.addParamToMetricsBean(request, "rver", apiVersion);
        // An app cache already set on the request is kept, and the singleton is only a fallback,
        // for the synchronous and the asynchronous execute alike.
        if (request.getAttribute("appregistry_Cache") == null) {
            request.setAttribute("appregistry_Cache",
                    KonyAppCache.getInstance());
        }
        AppCache appCache = (AppCache) request.getAttribute("appregistry_Cache");

        if (StringUtils.isBlank(apiVersion)) {
            // This happens before appID is checked, so a blank appID still reaches the
            // runtime-version lookup first.
            apiVersion = MiddlewareUtils.getRuntimeVersion(appCache, appID);
        }
        MetricsUtils.addParamToMetricsBean(request, "svcver", apiVersion);

        LOGGER.D().debugLog(Logger.T,"Service ID: {}, App ID: {}", serviceID, appID);
        if (StringUtils.isBlank(appID)) { throw new ProcessorException(Opstatus.PROCESSOR_APPID_MISSING); }
        if (StringUtils.isBlank(serviceID)) {
            throw new ProcessorException(Opstatus.PROCESSOR_SERVICEID_MISSING);
        }


        // Metadata is looked up by the appID and resolved API version pair; an unknown pair fails
        // before any service lookup.
        ApplicationMetadata appMetadata =
                (ApplicationMetadata) appCache.getAppMetadata(new AppVersion(appID, apiVersion));
        if (appMetadata == null) { throw new ProcessorException(Opstatus.APP_REG_APP_VERSION_NOT_FOUND); }
        Service service = appMetadata.getService(serviceID);
        if (service == null) { throw new ProcessorException(Opstatus.CONNECTOR_SERVICE_NOT_EXIST, serviceID); }
        return service;
    }

    /**
     * The class is instantiated through the middleware class loader manager; any failure,
     * including a bad cast, is wrapped with the class name.
     */
    private static Connector createConnector(String className) throws ProcessorException {
        try {
            return (Connector) MiddlewareClassloaderFactory.getClassLoaderManager().getInstance(className);
        } catch (Exception ex) {
            throw new ProcessorException(ex, Opstatus.PROCESSOR_LOADING_CONNECTOR_FAILED,
                    className);
        }
    }

    /**
     * Example: service type "dataAdapterConnector" with the integration-service adapter type gives
     * "sdo-dataAdapterConnector", while any other service type is used as is.
     */
    private static String getLookupKey(String serviceType, String adapterType) {
        boolean isSdo = "dataAdapterConnector".equalsIgnoreCase(serviceType) && DataAdapterFactory
                .DataAdapterType.KONY_INTEGRATION_SERVICE.nameEquals(adapterType);
        return isSdo ? "sdo-" + serviceType : serviceType;
    }

    private static void logResponse(String serviceId, Result result) {
        // The result is converted to JSON only when payload logging or debug logging is on, and
        // conversion errors are logged rather than thrown.
        if (DatasourcePayloadLogger.isEnabled() || LOGGER.D().isDebugEnabled()) {
            try {
                String resultStr = ResultToJSON.debugConvert(result);
                LOGGER.D().debugLog(Logger.T,"Service response : {}", resultStr);
                DatasourcePayloadLogger.log("Datasource Payload response for Service : %s", serviceId);
                DatasourcePayloadLogger.log("Datasource Payload response : %s", resultStr);
            } catch (Exception ex) {
                LOGGER.D().debugLog(Logger.T,"Error in Result to Json conversion", ex);
            }
        }

    }

    /**
     * Pairs a connector with the async connector used for it, so both paths share one instance per
     * lookup key.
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
