/*
 * Runs another service, named by the calling service's "service" config parameter, as a nested
 * call inside the async data adapter flow. executeAsyncCore resolves the target app, API version
 * and service from that parameter and hands them to executeCore. executeCore builds a working
 * request, either from request-mapper output or as a clone, and installs a child metrics bean. It
 * then checks the cache, and on a miss runs preprocessing and the service delegate. The result
 * goes to the shared async handler; afterwards the parent metrics bean is restored, the result is
 * cached, collected events are forwarded, and the observer registered at the start is removed.
 */
package com.solvavo.middleware.connectors.dataadapter.async;

import com.wellato.adapter.event.DataAdapterEvent;
import com.wellato.adapter.model.Context;
import com.wellato.mapper.exception.MapperException;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.temenos.Tracer;
import com.wellato.mobilefabric.timer.FabricTimer;
import com.wellato.mobilefabric.timer.FabricTimerCategory;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.cache.CacheUtils;
import com.solvavo.middleware.connectors.ConnectorObserver;
import com.solvavo.middleware.connectors.ServiceEventsMetadata;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterAsyncConnector;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterExceptionHelper;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterInputHandler;
import com.solvavo.middleware.connectors.preprocessor.PreProcessUtils;
import com.solvavo.middleware.connectors.utility.ConnectorUtils;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerRequestFactory;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Dataset;
import com.solvavo.middleware.dataobject.Record;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.dataobject.ResultToJSON;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.exceptions.ProcessorException;
import com.solvavo.middleware.metrics.MWMetricsTimer;
import com.solvavo.middleware.metrics.MetricsBean;
import com.solvavo.middleware.metrics.MetricsUtils;
import com.solvavo.middleware.monitoring.MonitoringProperties;
import com.solvavo.middleware.monitoring.MonitoringUtils;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.ConfigParam;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.Enumerations;
import com.solvavo.middleware.utilities.MapperUtility;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.solvavo.middleware.utilities.RequestUtils;
import com.solvavo.middleware.utilities.ServiceUtils;
import com.temenos.tracer.TemnSpan;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import javax.servlet.http.HttpServletRequest;

public class SdoAsyncConnector extends DataAdapterAsyncConnector {

    private static final Logger LOGGER = Logger.getLogger(SdoAsyncConnector.class);

    /**
     * One handler is shared by every instance; it is given each successful result together with
     * the adapter context.
     */
    private static final SdoBatchParamsAsyncHandler ASYNC_HANDLER = new SdoBatchParamsAsyncHandler();

    @Override
    protected void executeAsyncCore(ServiceMetadata serviceMetadata, DataControllerRequest dinvRequest,
                    DataControllerResponse dinvResponse, Context context, Map<String, Object> config)
                    throws Exception {
        // The span is stopped in the finally block, so it closes even when resolving or running
        // the service throws.
        Optional<TemnSpan> span = Tracer.createSpan(this.getClass(), "executeAsyncCore");
        try {
            MWMetricsTimer parentObjectServiceBackendRequestTimer =
                            MonitoringUtils.createMetricsTimer(dinvRequest, FabricTimerCategory.BACKEND_REQUEST,
                                            "serviceTimeInMillis");
            // Try-with-resources closes the backend timer whether executeCore returns or throws,
            // so "serviceTimeInMillis" covers the whole nested call.
            try (MWMetricsTimer backendRequestTimer = parentObjectServiceBackendRequestTimer) {
                MetricsUtils.addParamToMetricsBean(dinvRequest, "contype", "SDO");

                // Set before executeCore builds its working request; the mapper path copies every
                // attribute except RowNodeCreator, so this flag carries over.
                dinvRequest.setAttribute("is_sdo", true);

                String inlineAppId = null;
                String inlineServiceId = null;
                ConfigParam configParam = serviceMetadata.getService().getServiceConfig()
                                .getConfigParam("service");
                // The parameter is split on dots: "bank.getAccounts" gives app "bank" and service
                // "getAccounts", while a bare "getAccounts" keeps the calling service's own app
                // id. Tokens after the second are ignored.
                String[] tokens = configParam.getValue().split("\\.");
                if (tokens.length == 1) {
                    inlineAppId = serviceMetadata.getAppId();
                    inlineServiceId = tokens[0];
                } else {
                    inlineAppId = tokens[0];
                    inlineServiceId = tokens[1];
                }

                AppCache appCache = serviceMetadata.getAppMetadata().getAppCache();
                // An API version on the config parameter wins; without one, the runtime version
                // recorded in the app cache for the target service id is used.
                String inlineApiVersion = configParam.getApiVersion() != null ? configParam.getApiVersion()
                                : MiddlewareUtils.getRuntimeVersion(appCache, inlineServiceId);

                ApplicationMetadata appMetadata =
                                (ApplicationMetadata) appCache
                                                .getAppMetadata(new AppVersion(inlineAppId, inlineApiVersion));
                Service inProcService = appMetadata.getService(inlineServiceId);

                // A target service missing from the resolved app fails the call with the
                // PROCESSOR_SERVICEID_MISSING message and code.
                if (inProcService == null) {
                    throw DataAdapterExceptionHelper
                                    .getDataAdapterException(Opstatus.PROCESSOR_SERVICEID_MISSING.getMessage(),
                                                    Opstatus.PROCESSOR_SERVICEID_MISSING.getCode());
                }

                executeCore(serviceMetadata, dinvRequest, dinvResponse, context, config, appMetadata, inProcService);
            }

        } finally {
            Tracer.stopSpan(span);
        }
    }

    /**
     * Reads the ids back from the resolved app version and service, not from the config string.
     * All work on the request happens on a new or cloned request, and the two finally blocks
     * guarantee metrics, caching and event cleanup run after failures too.
     */
    private void executeCore(ServiceMetadata serviceMetadata, DataControllerRequest dinvRequest,
                    DataControllerResponse dinvResponse, Context context, Map<String, Object> config,
                    ApplicationMetadata appMetadata, Service inProcService) throws Exception {
        Service service = serviceMetadata.getService();
        String inlineAppId = appMetadata.getApplicationVersion().getAppId();
        String inlineApiVersion = appMetadata.getApplicationVersion().getVersion();
        String inlineServiceId = inProcService.getId();
        // Starts empty; it is replaced only by executeService. On a cache hit, the empty result is
        // what gets passed to the async handler and to the cache insert.
        Result result = new Result();
        // The observer collects events raised by the nested service and is keyed by its id. It
        // must be registered before execution so that updateUnderlyingServiceEvents has events to
        // forward.
        ConnectorObserver invokingConnectorObserver = new ConnectorObserver(inProcService.getId());
        try {
            registerObserver(dinvRequest, invokingConnectorObserver, this.getServiceDelegate(), inProcService);

            String odataString = null;
            Map<String, Object> inputMapOfObjSvcAfterRequestMapper = new HashMap<>();
            // On the mapper path the OData string is computed from the caller's request before
            // mapping, because the mapped request no longer has the original inputs. The mapped
            // map is also the cache key at the lookup below.
            if (MapperUtility.isMapperInServiceInput(service)) {
                Map<String, Object> inputParams = new HashMap<>();
                odataString = prepareOdataStringAndCriteria(dinvRequest, inputParams, config, service,
                                new DataAdapterInputHandler(), context);
                inputMapOfObjSvcAfterRequestMapper = applyMapperOnRequest(service, dinvRequest);
                dinvRequest = prepareMapDataControllerRequest(inputMapOfObjSvcAfterRequestMapper, dinvRequest,
                                inlineAppId);
            } else {
                // clone the dcr object to perform request modifications locally
                dinvRequest = dinvRequest.clone();
                // The clone drops RowNodeCreator just as the mapped request does, so both branches
                // reach execution without it.
                dinvRequest.setAttribute("RowNodeCreator", null);
            }

            // Applied to the working request, so the inline app, version and service become its
            // current service data and the caller's request is left alone.
            MiddlewareUtils.updateCurrentServiceData(dinvRequest, inlineAppId, inlineApiVersion, inlineServiceId);
            Map<String, Object> inputParams =
                            ConnectorUtils.getInputParam(new DataAdapterInputHandler(), service, dinvRequest, config);
            AppVersion appVersion = ServiceUtils.getAppVersionFromService(service);
            // Names the timer and child metrics bean, for example "bank-getAccounts-1.0".
            String timerName = inlineAppId + "-" + inlineServiceId + "-" + inlineApiVersion;

            // The parent bean is captured before the child bean replaces it on the request, so it
            // can be restored in the finally block below.
            MetricsBean originalMetricsBean = MonitoringUtils.getMetricsBeanFromRequestIfNotNullElseDefault(dinvRequest);
            MonitoringUtils.prepareChildMetricsBeanAndSetInRequest(dinvRequest, inlineAppId, inlineServiceId,
                            inlineApiVersion, timerName, originalMetricsBean);

            // An explicit "operationId" request parameter wins over the parent bean's "omethod"
            // value. Either one becomes a "/" suffix, so "getAll" gives "/getAll" and no value
            // gives "", which is appended to the parent service name.
            Object operationId = (dinvRequest.getParameter("operationId") != null)
                            ? dinvRequest.getParameter("operationId")
                            : originalMetricsBean.getParam("omethod");
            operationId = operationId != null ? "/" + operationId.toString() : "";
            Map<String, String> additionalTimerInfo =
                            populateAdditionalTimerInfo(service, inlineAppId, inlineApiVersion, inlineServiceId,
                                            MonitoringUtils.getFullyQualifiedParentServiceName(originalMetricsBean)
                                                            + operationId,
                                            appMetadata);
            FabricTimer fabricTimer =
                            FabricTimer.startNew(FabricTimerCategory.SERVICE, timerName, null, additionalTimerInfo);
            try {
                // Without a mapper, the key parts are an empty map and a null OData string.
                Object resultFromCache = CacheUtils.getResultFromCache(dinvRequest, dinvResponse, serviceMetadata,
                                inputMapOfObjSvcAfterRequestMapper, odataString);
                if (resultFromCache != null) {
                    addResultFromCache(dinvRequest, dinvResponse, resultFromCache);
                } else {
                    // The preprocessing step decides whether the delegate runs; when it returns
                    // false, executeService hands back the result unchanged.
                    boolean executeService = PreProcessUtils.execute(service, config, inputParams, dinvRequest,
                                    dinvResponse, result, appVersion, this);
                    result = executeService(executeService, inProcService, dinvRequest, dinvResponse, result,
                                    fabricTimer);
                }
                // Reached only when no exception was thrown; failures skip the handler but still
                // run both finally blocks.
                ASYNC_HANDLER.onSuccess(result, context);
            } finally {
                // The timer is closed and child metrics are pushed even on failure. The service
                // category comes from the timer info built above.
                MonitoringUtils.closeTimerAndUpdateInternalDurationManually(fabricTimer,
                                MonitoringUtils.getMetricsBeanFromRequest(dinvRequest));
                MetricsUtils.pushMetricsForChildServices(dinvRequest, ServiceUtils.getServiceMetadata(inProcService),
                                fabricTimer.getElapsedTimeInMilliseconds(),
                                additionalTimerInfo.get(MonitoringProperties.SERVICE_CATEGORY.getName()));

                // Puts the parent's bean back so metrics recorded after this call are attributed
                // to the caller, not the nested service.
                dinvRequest.setAttribute("metricsBean", originalMetricsBean);
                // Runs in the finally block, so the cache is given whatever result holds even when
                // execution threw.
                CacheUtils.insertResultsIntoCache(dinvRequest, dinvResponse, serviceMetadata,
                                inputMapOfObjSvcAfterRequestMapper, result, odataString);
            }
        } finally {
            // Events are forwarded with the result's opstatus and the observer is always
            // unregistered, including when registration was followed by an early exception.
            updateUnderlyingServiceEvents(invokingConnectorObserver, inProcService, dinvRequest,
                            result.getOpstatusParamValue(), MiddlewareUtils.getEventObserverID(dinvRequest));
            unregisterObserver(invokingConnectorObserver, this.getServiceDelegate(), inProcService);
        }
    }

    /**
     * Runs the delegate only when preprocessing allowed it. An "eventObserverID" equal to the
     * service id is added first so events can be matched to the observer. On failure the timer is
     * marked as an error and the exception is rethrown unchanged.
     */
    private Result executeService(boolean executeService, Service inProcService, DataControllerRequest dinvRequest,
                    DataControllerResponse dinvResponse, Result result, FabricTimer fabricTimer)
                    throws ProcessorException {
        if (executeService) {
            try {
                dinvRequest.addRequestParam_("eventObserverID", inProcService.getId());
                result = this.getServiceDelegate().execute(inProcService, dinvRequest, dinvResponse);
            } catch (ProcessorException | RuntimeException e) {
                fabricTimer.markAsError();
                throw e;
            }
        }
        return result;
    }

    /**
     * Forwards events only when this connector has observers, the nested service produced events,
     * and the request carries an "EventPreparation" consumer. In every other case it does nothing.
     */
    private void updateUnderlyingServiceEvents(ConnectorObserver invokingConnectorObserver, Service inProcService,
                    DataControllerRequest dinvRequest, String opStatus, String parentObserverId) {
        LOGGER.D().debugLog(Logger.T, "Updating underlying service events to observers of current connector");
        List<DataAdapterEvent> underlyingServceEvents = invokingConnectorObserver.getEvents();
        if (this.getObservers() != null && !underlyingServceEvents.isEmpty()) {
            @SuppressWarnings("unchecked")
            Consumer<ServiceEventsMetadata> eventsPrepBehaviour =
                            (Consumer<ServiceEventsMetadata>) RequestUtils.getAttribute(dinvRequest,
                                            "EventPreparation");
            if (eventsPrepBehaviour != null) {
                ServiceEventsMetadata serviceEvents =
                                new ServiceEventsMetadata(this.getObservers(), underlyingServceEvents,
                                                inProcService.getId(), opStatus, parentObserverId);
                eventsPrepBehaviour.accept(serviceEvents);
            }
        }
    }

    /**
     * Builds the monitoring tags for the nested service timer. The category is "Orchestration"
     * when the target service's type counts as orchestration and "Integration" otherwise;
     * executeCore reads it back when pushing child metrics.
     */
    private static Map<String, String> populateAdditionalTimerInfo(Service service, String inlineAppId,
                    String inlineAPIVersion, String inlineServiceId, String parentServiceName,
                    ApplicationMetadata appMetadata) {
        Map<String, String> additionalTimerInfo = new HashMap<>();
        additionalTimerInfo.put(MonitoringProperties.SERVICE_NAME.getName(), inlineAppId);
        additionalTimerInfo.put(MonitoringProperties.OPERATION_NAME.getName(), inlineServiceId);
        additionalTimerInfo.put(MonitoringProperties.SERVICE_VERSION.getName(), inlineAPIVersion);
        additionalTimerInfo.put(MonitoringProperties.SERVICE_TYPE.getName(), service.getServiceType());
        additionalTimerInfo.put(MonitoringProperties.VERB.getName(),
                        appMetadata.getServiceMetadata(inlineServiceId).getSupportedMethods());
        additionalTimerInfo.put(MonitoringProperties.PARENT_SERVICE_NAME.getName(), parentServiceName);

        String serviceType = appMetadata.getService(inlineServiceId).getServiceType();
        if (MonitoringUtils.isOrchestrationService(serviceType)) {
            additionalTimerInfo.put(MonitoringProperties.SERVICE_CATEGORY.getName(), "Orchestration");
        } else {
            additionalTimerInfo.put(MonitoringProperties.SERVICE_CATEGORY.getName(), "Integration");
        }
        return additionalTimerInfo;
    }

    /**
     * Builds a new request whose parameters are the mapper output. Query parameters only fill
     * gaps: with mapper output id=5 and query id=7&x=1, the result is id=5 and x=1.
     */
    private static DataControllerRequest prepareMapDataControllerRequest(Map<String, Object> inputMap,
                    DataControllerRequest originalDcr, String appId) {
        // Adds all query params into the input map where a parameter is not present already
        if (originalDcr.getAttribute("queryparams") != null) {
            @SuppressWarnings("unchecked")
            Map<String, String> queryParamMap =
                            (Map<String, String>) originalDcr.getAttribute("queryparams");
            if (queryParamMap != null) {
                queryParamMap.entrySet().stream().forEach(entry -> inputMap.putIfAbsent(entry.getKey(), entry.getValue()));
            }
        }
        // Serializing to json string
        for (Map.Entry<String, Object> entry : inputMap.entrySet()) {
            Object object = entry.getValue();
            if (object instanceof Dataset) {
                inputMap.put(entry.getKey(), ResultToJSON.convertDataset((Dataset) object).toString());
            } else if (object instanceof Record) {
                inputMap.put(entry.getKey(), ResultToJSON.convertRecord((Record) object).toString());
            }
        }

        // Create new dcr object
        DataControllerRequest mapDcr = DataControllerRequestFactory.newInstance(inputMap, originalDcr.getHeaderMap(),
                        originalDcr.getRemoteAddr(), originalDcr.getCookies(),
                        (HttpServletRequest) originalDcr.getOriginalRequest());

        // The session is shared with the caller, not copied.
        mapDcr.setSession(originalDcr.getSession());

        // copy the request-specific dcr values
        mapDcr.addRequestParam_("appID", appId);
        // Only these ids come from the caller; appID is set to the inline app id passed in.
        mapDcr.addRequestParam_("serviceID", originalDcr.getParameter("serviceID"));
        mapDcr.addRequestParam_("channel", originalDcr.getParameter("channel"));
        mapDcr.addRequestParam_("objectID", originalDcr.getParameter("objectID"));
        addCacheIdToDCR(originalDcr, mapDcr);

        // Every caller attribute is copied except RowNodeCreator, matched case-insensitively, so
        // the mapped request has the same attribute set as the clone on the other path.
        Enumerations.forEach(originalDcr.getAttributeNames(), originalDcr::getAttribute, (key, value) -> {
            if (!"RowNodeCreator".equalsIgnoreCase(key)) { // Remove the RowNodeCreator from the attributes
                mapDcr.setAttribute(key, value);
            }
        });
        return mapDcr;
    }

    /**
     * Copies the "cacheid" attribute of the underlying servlet request as a parameter; nothing is
     * added when there is no servlet request.
     */
    private static void addCacheIdToDCR(DataControllerRequest originalDcr, DataControllerRequest mapDcr) {
        HttpServletRequest httpServletRequest = (HttpServletRequest) originalDcr.getOriginalRequest();
        if (null != httpServletRequest) {
            mapDcr.addRequestParam_("cacheid", (String) httpServletRequest.getAttribute("cacheid"));
        }
    }

    /**
     * Times the request mapper under "reqmapdur"; the timer is closed even when the mapper throws
     * MapperException.
     */
    private Map<String, Object> applyMapperOnRequest(Service service, DataControllerRequest dinvRequest)
                    throws MapperException {
        MWMetricsTimer timer = MonitoringUtils.createMetricsTimer(dinvRequest, FabricTimerCategory.REQUEST_MAPPER,
                        "reqmapdur");
        try (MWMetricsTimer requestMapperTimer = timer) {
            return MapperUtility.prepareInputMap(service, dinvRequest, this);
        }
    }

}
